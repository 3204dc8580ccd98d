/*
 * Exposes extraJumpView5 of one InputView as a bound, mutable Kotlin property reference: get()
 * reads the field and set() assigns it.
 */
package com.valmetia.imemodule.keyboard

import android.widget.ImageView

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class InputViewViewRefs5(
	receiver: Any,
) : MutablePropertyReference0Impl (receiver, InputView::class.java, "extraJumpView5", "getExtraJumpView5()Landroid/widget/ImageView;", 0) {
	override fun get(): Any =
		(this.receiver as InputView).extraJumpView5

	/**
	 * The cast fails if value is null or not an ImageView.
	 */
	override fun set(value: Any?) {
		(this.receiver as InputView).extraJumpView5 = value as ImageView
	}
}
