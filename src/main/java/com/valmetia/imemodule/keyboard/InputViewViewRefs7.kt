/*
 * Exposes extraJumpView7 of one InputView as a bound, mutable Kotlin property reference: get()
 * reads the field and set() assigns it.
 */
package com.valmetia.imemodule.keyboard

import android.widget.ImageView

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class InputViewViewRefs7(
	receiver: Any,
) : MutablePropertyReference0Impl (receiver, InputView::class.java, "extraJumpView7", "getExtraJumpView7()Landroid/widget/ImageView;", 0) {
	override fun get(): Any =
		(this.receiver as InputView).extraJumpView7

	/**
	 * The cast fails if value is null or not an ImageView.
	 */
	override fun set(value: Any?) {
		(this.receiver as InputView).extraJumpView7 = value as ImageView
	}
}
