/*
 * Captures an InputView, an ImageView, a JumpElementResources and eight numbers at construction;
 * run() passes these eleven values, unchanged and in field order, to one static InputView method.
 */
package com.valmetia.imemodule.keyboard

import android.widget.ImageView

class InputViewLambda34(
    val `f$0`: InputView,
    val `f$1`: Int,
    val `f$2`: Int,
    val `f$3`: ImageView,
    val `f$4`: Int,
    val `f$5`: Float,
    val `f$6`: Long,
    val `f$7`: Long,
    val `f$8`: Int,
    val `f$9`: Long,
    val `f$10`: JumpElementResources
) : Runnable {
    override fun run() {
        InputView.`$r8$lambda$WnoF6NzGiB2mcNiu4OQ9zIRRwQs`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`)
    }
}
