/*
 * Exposes extraJumpView1 of one InputView as a bound, mutable Kotlin property reference: get()
 * reads the field and set() assigns it.
 */
package com.valmetia.imemodule.keyboard

import android.widget.ImageView

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class InputViewViewRefs1(
	receiver: Any,
) : MutablePropertyReference0Impl (receiver, InputView::class.java, "extraJumpView1", "getExtraJumpView1()Landroid/widget/ImageView;", 0) {
	override fun get(): Any =
		(this.receiver as InputView).extraJumpView1

	/**
	 * The cast fails if value is null or not an ImageView.
	 */
	override fun set(value: Any?) {
		(this.receiver as InputView).extraJumpView1 = value as ImageView
	}
}
