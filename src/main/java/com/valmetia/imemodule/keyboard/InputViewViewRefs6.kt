/*
 * Exposes extraJumpView6 of one InputView as a bound, mutable Kotlin property reference: get()
 * reads the field and set() assigns it.
 */
package com.valmetia.imemodule.keyboard

import android.widget.ImageView

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class InputViewViewRefs6(
	receiver: Any,
) : MutablePropertyReference0Impl (receiver, InputView::class.java, "extraJumpView6", "getExtraJumpView6()Landroid/widget/ImageView;", 0) {
	override fun get(): Any =
		(this.receiver as InputView).extraJumpView6

	/**
	 * The cast fails if value is null or not an ImageView.
	 */
	override fun set(value: Any?) {
		(this.receiver as InputView).extraJumpView6 = value as ImageView
	}
}
