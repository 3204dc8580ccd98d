/*
 * Captures an InputView, an ImageView, a JumpElementResources and five numbers; run() forwards all
 * eight, in field order, to one static InputView method.
 */
package com.valmetia.imemodule.keyboard

import android.widget.ImageView

class InputViewLambda38(
    val `f$0`: InputView,
    val `f$1`: Int,
    val `f$2`: Int,
    val `f$3`: Long,
    val `f$4`: ImageView,
    val `f$5`: Int,
    val `f$6`: Long,
    val `f$7`: JumpElementResources
) : Runnable {
    override fun run() {
        InputView.`$r8$lambda$mgwhlcLIdkjx__l_SOWSc9qFc1c`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`)
    }
}
