/*
 * Holds an InputView, an ImageView and eight numbers fixed at construction; each run() hands all
 * ten, in field order, to one static InputView method.
 */
package com.valmetia.imemodule.keyboard

import android.widget.ImageView

class InputViewLambda0(
    val `f$0`: InputView,
    val `f$1`: ImageView,
    val `f$2`: Int,
    val `f$3`: Int,
    val `f$4`: Float,
    val `f$5`: Long,
    val `f$6`: Long,
    val `f$7`: Int,
    val `f$8`: Long,
    val `f$9`: Int
) : Runnable {
    override fun run() {
        InputView.`$r8$lambda$aQruVFRu8LmD41tqkUIlW8Fy8AI`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`)
    }
}
