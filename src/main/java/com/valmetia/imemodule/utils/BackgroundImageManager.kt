/*
 * Loads a screen background into an ImageView through Glide, picking the scale type by comparing
 * the image's width-to-height ratio with the screen's. loadAdaptiveBackground handles
 * caller-supplied bytes and falls back to loadDefaultBackground when the bytes are missing,
 * unreadable or throw. loadDefaultBackground in turn falls back to a plain setImageResource call.
 * Both set imageView.scaleType before starting the Glide request. The two thread helpers are
 * independent of the loaders: one runs a task on a new thread, the other posts it to the main
 * looper, and both log exceptions instead of rethrowing them.
 */
package com.valmetia.imemodule.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * 背景图片管理器
 * 负责加载背景图片，根据图片尺寸自动选择最佳缩放方式
 */
object BackgroundImageManager {

    private const val TAG = "BackgroundManager"

    /**
     * 根据图片尺寸自动加载背景图片到ImageView
     * @param context Context对象
     * @param imageView 目标ImageView
     * @param imageData 图片数据（字节数组）
     * @param defaultResourceId 默认背景图片资源ID
     * @return 是否加载成功
     */
    fun loadAdaptiveBackground(context: Context, imageView: ImageView, imageData: ByteArray?, defaultResourceId: Int): Boolean {
        // Null and zero-length input skip decoding entirely and go straight to the default image.
        if (imageData == null || imageData.isEmpty()) {
            // 没有图片数据，使用Glide加载默认背景图
            return loadDefaultBackground(context, imageView, defaultResourceId)
        }

        return try {
            // 获取屏幕尺寸和比例
            val displayMetrics = context.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels
            // For a 1080x2400 portrait screen this ratio is 0.45.
            val screenAspectRatio = screenWidth.toFloat() / screenHeight

            // 获取图片尺寸（不加载完整图片，只读取元数据）
            val options = BitmapFactory.Options().apply {
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels;
                // decodeByteArray then returns null, which is why its result is ignored.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)
            
            val imageWidth = options.outWidth
            val imageHeight = options.outHeight

            // Bytes that BitmapFactory cannot parse leave both sizes at -1, which sends the call
            // to the default image.
            if (imageWidth > 0 && imageHeight > 0) {
                // Example: a 1080x2340 image has a ratio of about 0.462 against the screen's 0.45,
                // a gap of 0.012, so it gets FIT_XY; any larger gap, whether the image is wider or
                // narrower, ends in CENTER_CROP.
                val imageAspectRatio = imageWidth.toFloat() / imageHeight
                
                Log.d(TAG, "屏幕尺寸: ${screenWidth}x${screenHeight}, 比例: $screenAspectRatio")
                Log.d(TAG, "图片尺寸: ${imageWidth}x${imageHeight}, 比例: $imageAspectRatio")

                // 根据图片和屏幕比例选择最佳缩放方式
                val scaleType = when {
                    // 图片比例与屏幕比例接近（差异小于0.05），使用fitXY
                    kotlin.math.abs(screenAspectRatio - imageAspectRatio) < 0.05f -> {
                        Log.d(TAG, "图片比例与屏幕接近，使用 fitXY")
                        ImageView.ScaleType.FIT_XY
                    }
                    // 图片比屏幕宽，使用centerCrop（足够宽度时）
                    imageAspectRatio > screenAspectRatio -> {
                        Log.d(TAG, "图片比屏幕宽，使用 centerCrop")
                        ImageView.ScaleType.CENTER_CROP
                    }
                    // 图片比屏幕瘦，使用centerCrop（足够高度时）
                    else -> {
                        Log.d(TAG, "图片比屏幕窄，使用 centerCrop")
                        ImageView.ScaleType.CENTER_CROP
                    }
                }

                // 设置缩放方式
                imageView.scaleType = scaleType

                // 使用 Glide 加载图片，它会自动处理采样和内存
                when (scaleType) {
                    // DiskCacheStrategy.NONE keeps these raw bytes out of Glide's disk cache, and
                    // centerCrop makes Glide's own transformation match the scale type set on the
                    // view.
                    ImageView.ScaleType.CENTER_CROP -> {
                        Glide.with(context)
                            .load(imageData)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .centerCrop()
                            .into(imageView)
                    }
                    // No Glide transformation is applied here, so the view's FIT_XY stretches the
                    // loaded image to the view bounds.
                    ImageView.ScaleType.FIT_XY -> {
                        Glide.with(context)
                            .load(imageData)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(imageView)
                    }
                    else -> {
                        Glide.with(context)
                            .load(imageData)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(imageView)
                    }
                }

                // true means the Glide request was started; the image arrives asynchronously, so a
                // later decode failure does not change this result.
                true
            } else {
                Log.e(TAG, "图片解码失败，无法获取尺寸信息")
                loadDefaultBackground(context, imageView, defaultResourceId)
            }
        } catch (e: Exception) {
            // Any exception during measuring or request setup also ends in the default image, and
            // that call's result is returned.
            Log.e(TAG, "加载自适应背景图片失败", e)
            loadDefaultBackground(context, imageView, defaultResourceId)
        }
    }

    /**
     * 使用Glide加载默认背景图片
     * @param context Context对象
     * @param imageView 目标ImageView
     * @param resourceId 资源ID
     * @return 是否加载成功
     */
    fun loadDefaultBackground(context: Context, imageView: ImageView, resourceId: Int): Boolean {
        return try {
            // 获取屏幕尺寸和比例
            val displayMetrics = context.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels
            val screenAspectRatio = screenWidth.toFloat() / screenHeight

            // 获取默认图片尺寸
            val defaultDrawable = context.resources.getDrawable(resourceId, null)
            // Drawables without an intrinsic size, such as plain colors, report -1 here and take
            // the fallback branch below.
            val imageWidth = defaultDrawable.intrinsicWidth
            val imageHeight = defaultDrawable.intrinsicHeight

            if (imageWidth > 0 && imageHeight > 0) {
                // This is the same ratio test as in loadAdaptiveBackground, but sized from the
                // resource drawable instead of decoded bytes.
                val imageAspectRatio = imageWidth.toFloat() / imageHeight

                // 根据图片和屏幕比例选择最佳缩放方式
                val scaleType = when {
                    // 图片比例与屏幕比例接近（差异小于0.05），使用fitXY
                    kotlin.math.abs(screenAspectRatio - imageAspectRatio) < 0.05f -> {
                        ImageView.ScaleType.FIT_XY
                    }
                    // 图片比屏幕宽，使用centerCrop（足够宽度时）
                    imageAspectRatio > screenAspectRatio -> {
                        ImageView.ScaleType.CENTER_CROP
                    }
                    // 图片比屏幕瘦，使用centerCrop（足够高度时）
                    else -> {
                        ImageView.ScaleType.CENTER_CROP
                    }
                }

                // 设置缩放方式
                imageView.scaleType = scaleType

                // 使用Glide加载默认图片
                when (scaleType) {
                    ImageView.ScaleType.CENTER_CROP -> {
                        Glide.with(context)
                            .load(resourceId)
                            .centerCrop()
                            .into(imageView)
                    }
                    ImageView.ScaleType.FIT_XY -> {
                        Glide.with(context)
                            .load(resourceId)
                            .into(imageView)
                    }
                    else -> {
                        Glide.with(context)
                            .load(resourceId)
                            .into(imageView)
                    }
                }
            } else {
                // 回退到基本方式
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                Glide.with(context)
                    .load(resourceId)
                    .centerCrop()
                    .into(imageView)
            }
            // Reached after either branch, before Glide has finished loading.
            true
        } catch (e: Exception) {
            Log.e(TAG, "加载默认背景图片失败", e)
            // 最后的备用方案
            try {
                // As a last resort the resource is set synchronously without Glide; false is
                // returned only if this also throws.
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageView.setImageResource(resourceId)
                true
            } catch (e2: Exception) {
                Log.e(TAG, "基本方法加载默认背景图片也失败", e2)
                false
            }
        }
    }


    /**
     * 在后台线程执行背景任务
     * @param task 要执行的任务
     */
    fun executeBackgroundTask(task: () -> Unit) {
        // A new, unpooled thread is created on each call, so tasks run concurrently with no
        // ordering between them.
        Thread {
            try {
                task()
            } catch (e: Exception) {
                // Exceptions are logged rather than propagated, so a failing task does not crash
                // the process; Errors are not caught.
                Log.e(TAG, "背景任务执行失败", e)
            }
        }.start()
    }

    /**
     * 在主线程执行任务
     * @param task 要执行的任务
     */
    fun executeOnMainThread(task: () -> Unit) {
        // A fresh Handler on the main looper posts the task to run later, even when this is called
        // from the main thread.
        Handler(Looper.getMainLooper()).post {
            try {
                task()
            } catch (e: Exception) {
                Log.e(TAG, "主线程任务执行失败", e)
            }
        }
    }
}
