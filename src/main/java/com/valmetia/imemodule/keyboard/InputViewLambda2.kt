/*
 * Captures an InputView, an ImageView, a JumpElementResources and twelve numbers, then forwards
 * all fifteen, in field order, to one static InputView method each time run() is called.
 */
package com.valmetia.imemodule.keyboard

import android.widget.ImageView

class InputViewLambda2(
    val `f$0`: InputView,
    val `f$1`: Int,
    val `f$2`: Int,
    val `f$3`: Int,
    val `f$4`: ImageView,
    val `f$5`: Int,
    val `f$6`: Float,
    val `f$7`: Long,
    val `f$8`: Int,
    val `f$9`: Float,
    val `f$10`: Long,
    val `f$11`: Long,
    val `f$12`: Int,
    val `f$13`: Long,
    val `f$14`: JumpElementResources
) : Runnable {
    override fun run() {
        InputView.`$r8$lambda$0_sv_fSRxJz_iXGIO_GW3G3w13M`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`)
    }
}
