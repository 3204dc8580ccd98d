/*
 * Reacts to the outcome of a Glide load of the peeking animation for the element at index, and
 * either way hands the element back through restoreNormalWebpAndRescheduleBlink(index). On failure
 * that happens at once; on success it happens after inputView.standardPeekingDuration
 * milliseconds.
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
 * WEBP探头动画监听器
 */
class InputViewPeekingAnimationListener(
    private val index: Int,
    private val inputView: InputView
) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        Log.e("WebpPeeking", "WEBP ${index + 1} 探头动画加载失败。", e)
        inputView.restoreNormalWebpAndRescheduleBlink(index)
        // Returning false leaves Glide to run its usual failure handling on the target.
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        Log.d("WebpPeeking", "WEBP ${index + 1} 探头动画加载成功，将在 ${inputView.standardPeekingDuration}ms 后恢复。")
        // A Handler on the main looper runs the delayed restore on the UI thread, whichever thread
        // delivered this callback.
        Handler(Looper.getMainLooper()).postDelayed({
            inputView.restoreNormalWebpAndRescheduleBlink(index)
        }, inputView.standardPeekingDuration)
        return false
    }
}
