/*
 * Handles the result of a Glide load of the blink animation for the element at index by calling
 * restoreNormalWebp(index), which, unlike the peeking listener's call, does not reschedule. A
 * failed load restores immediately; a ready load restores after a fixed 500 ms on the main thread.
 */
package com.valmetia.imemodule.keyboard

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * WEBP眨眼动画监听器
 */
class InputViewWebpBlinkListener(
    private val index: Int,
    private val inputView: InputView
) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        Log.e("WebpBlink", "WEBP ${index + 1} 眨眼动画加载失败", e)
        inputView.restoreNormalWebp(index)
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        Log.d("WebpBlink", "WEBP ${index + 1} 眨眼动画加载成功，将在 500ms 后恢复")
        Handler(Looper.getMainLooper()).postDelayed({
            inputView.restoreNormalWebp(index)
        }, 500L)
        // Returning false lets Glide put the blink drawable on its target as usual.
        return false
    }
}
