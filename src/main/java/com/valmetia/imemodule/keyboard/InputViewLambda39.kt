/*
 * Captures an InputView, an ImageView and five numbers; run() forwards all seven, in field order,
 * to one static InputView method.
 */
package com.valmetia.imemodule.keyboard

import android.widget.ImageView

class InputViewLambda39(
    val `f$0`: InputView,
    val `f$1`: Long,
    val `f$2`: ImageView,
    val `f$3`: Int,
    val `f$4`: Int,
    val `f$5`: Long,
    val `f$6`: Int
) : Runnable {
    override fun run() {
        InputView.`$r8$lambda$PapA_9eExWVkHsX_0ZX9e1EKU5k`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`)
    }
}
