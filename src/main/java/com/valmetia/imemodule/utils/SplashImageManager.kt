/*
 * Chooses and shows a splash image from three sources in turn: a user-picked image saved to
 * internal storage, a server image fetched with Glide from an OSS URL and kept as a file for 12
 * hours, and a bundled drawable. loadSplashImage is the entry point; it tries the custom file
 * first, then fetchSplashImageFromServer, which reuses the cached server file while its timestamp
 * is fresh and otherwise runs loadFromOSS, where a Glide request races a 5-second timeout on the
 * main looper. Every outcome of the server path passes true to the callback. State is shared
 * through SharedPreferences keys and two fixed files in filesDir, which preloadSplashImage can
 * fill ahead of time.
 */
package com.valmetia.imemodule.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.valmetia.imemodule.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

object SplashImageManager {
    /**
     * Holds the absolute path of the custom image; an empty value means none is set, as read by
     * loadImage, hasCustomImage and deleteImage.
     */
    private const val SPLASH_IMAGE_PREFS_KEY = "splash_image_path"
    private const val SPLASH_IMAGE_URL_KEY = "splash_image_url"
    private const val SPLASH_IMAGE_VERSION_KEY = "splash_image_version"
    private const val SPLASH_IMAGE_FILENAME = "splash_image.jpg"
    private const val SPLASH_SERVER_IMAGE_FILENAME = "splash_server_image.jpg"
    private const val SPLASH_IMAGE_EXPIRE_KEY = "splash_image_expire_time"
    /**
     * A cache stamped at time t stays valid until t + 43,200,000 ms.
     */
    private const val CACHE_EXPIRE_HOURS = 12L // 缓存过期时间12小时
    private const val SERVER_REQUEST_TIMEOUT = 5000L // 服务器请求超时时间5秒

    /**
     * OSS中启动图片的固定对象键名
     */
    private const val OSS_SPLASH_OBJECT_KEY = "splash/splash_image.jpg"
    private const val TAG = "SplashImageManager"

    /**
     * 保存用户自定义图片
     * @param context 上下文
     * @param imageUri 图片URI
     * @return 是否保存成功
     */
    fun saveImage(context: Context, imageUri: Uri): Boolean {
        // A FileNotFoundException from openInputStream is an IOException, so a bad Uri also ends
        // in false.
        return try {
            // 从Uri获取图片
            val inputStream = context.contentResolver.openInputStream(imageUri)
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()
            // 无法解码的文件不算图片，已保存的启动图片保持不变
            if (bitmap == null) return false

            // 保存到应用内部存储
            val imageFile = File(context.filesDir, SPLASH_IMAGE_FILENAME)
            // Re-encodes the decoded image as JPEG at quality 90 and overwrites the single custom
            // file in place, so only one custom image exists at a time.
            FileOutputStream(imageFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                outputStream.flush()
            }

            // 保存路径到SharedPreferences
            SharedPreferencesUtil.putString(context, SPLASH_IMAGE_PREFS_KEY, imageFile.absolutePath)
            // 清空服务器URL
            SharedPreferencesUtil.remove(context, SPLASH_IMAGE_URL_KEY)

            true
        } catch (e: IOException) {
            Log.e(TAG, "保存图片失败", e)
            false
        }
    }

    /**
     * 加载本地自定义图片
     * @param context 上下文
     * @return 加载的图片，如果没有设置则返回null
     */
    fun loadImage(context: Context): Bitmap? {
        // An empty stored path means no custom image, so null is returned without touching the
        // file system.
        val imagePath =
            SharedPreferencesUtil.getString(context, SPLASH_IMAGE_PREFS_KEY, "")
        if (imagePath.isEmpty()) {
            return null
        }

        return try {
            val imageFile = File(imagePath)
            if (!imageFile.exists()) {
                return null
            }

            val inputStream = FileInputStream(imageFile)
            // decodeStream returns null for unreadable content, so a corrupt file also ends in a
            // null result, the same as a missing one.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            bitmap
        } catch (e: IOException) {
            Log.e(TAG, "加载图片失败", e)
            null
        }
    }

    /**
     * 检查是否有自定义的启动图片
     * @param context 上下文
     * @return 是否有自定义图片
     */
    fun hasCustomImage(context: Context): Boolean {
        // Only existence is checked, not whether the file decodes, which is why loadSplashImage
        // still checks loadImage for null.
        val imagePath =
            SharedPreferencesUtil.getString(context, SPLASH_IMAGE_PREFS_KEY, "")
        if (imagePath.isEmpty()) {
            return false
        }
        val imageFile = File(imagePath)
        return imageFile.exists()
    }

    /**
     * 从OSS服务器获取启动图片，支持缓存机制
     * @param context 上下文
     * @param imageView 图片控件
     * @param callback 回调，参数表示是否成功加载图片
     */
    fun fetchSplashImageFromServer(context: Context,imageView: ImageView?,  callback: (Boolean) -> Unit) {
        // 检查缓存是否有效
        if (isCachedImageValid(context)) {
            Log.d(TAG, "使用有效的缓存启动图片")
            // If the cache is fresh but fails to decode, control falls through to a network load
            // instead of returning.
            if (loadCachedImage(context, imageView)) {
                callback(true)
                return
            }
        }
        loadFromOSS(context, imageView, callback)
    }

    // 检查缓存是否有效
    private fun isCachedImageValid(context: Context): Boolean {
        // Zero is the default when no timestamp was ever written, so a first run always goes to
        // the network.
        val cacheTime = SharedPreferencesUtil.getLong(context, SPLASH_IMAGE_EXPIRE_KEY, 0)
        if (cacheTime == 0L) {
            return false
        }

        val currentTime = System.currentTimeMillis()
        // Example: cacheTime 1,000,000 gives expireTime 44,200,000; a currentTime of 44,200,000 is
        // still valid, because the check below uses <=, and one millisecond later the cache is
        // expired.
        val expireTime = cacheTime + TimeUnit.HOURS.toMillis(CACHE_EXPIRE_HOURS)

        // 检查缓存文件是否存在
        val cachedFile = File(context.filesDir, SPLASH_SERVER_IMAGE_FILENAME)
        // A zero-length file counts as missing, so an interrupted write cannot be served as a
        // valid cache.
        val fileExists = cachedFile.exists() && cachedFile.length() > 0

        Log.d(TAG, "缓存图片检查: 文件存在=$fileExists, 是否过期=${currentTime > expireTime}, 当前时间=$currentTime, 过期时间=$expireTime, 缓存时间=$cacheTime")

        return fileExists && currentTime <= expireTime
    }

    // 从OSS加载图片
    private fun loadFromOSS(context: Context, imageView: ImageView?,  callback: (Boolean) -> Unit) {
        // These flags are shared by the timeout and by the posted Glide result blocks; all of them
        // run on the main looper, so the first to run sets isCallbackCalled and the others skip.
        var isCallbackCalled = false
        var isTimedOut = false
        val timeoutHandler = Handler(Looper.getMainLooper())

        // 设置超时回调
        val timeoutRunnable = Runnable {
            if (!isCallbackCalled) {
                isTimedOut = true
                Log.w(TAG, "OSS请求超时，使用本地默认图片")

                // 加载缓存或默认图片
                val loaded = loadCachedImage(context, imageView)
                if (!loaded) {
                    loadDefaultSplashImage(context, imageView)
                }

                isCallbackCalled = true
                callback(true)
            }
        }

        timeoutHandler.postDelayed(timeoutRunnable, SERVER_REQUEST_TIMEOUT)

        try {
            // 使用OSSImageLoader生成图片URL
            val imageUrl = OSSImageLoader.generateOssUrl(OSS_SPLASH_OBJECT_KEY)

            // An empty URL ends the attempt at once; the timeout is cancelled so the callback is
            // not reached twice.
            if (imageUrl.isEmpty()) {
                timeoutHandler.removeCallbacks(timeoutRunnable)
                Log.e(TAG, "OSS URL为空，使用本地默认图片")
                loadDefaultSplashImage(context, imageView)
                isCallbackCalled = true
                callback(true)
                return
            }

            Log.d(TAG, "正在从OSS加载启动图片: $imageUrl")

            // 使用Glide加载图片
            Glide.with(context.applicationContext)
                .asBitmap()
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE) // 禁用Glide缓存，使用自己的缓存策略
                .listener(object : RequestListener<Bitmap> {
                    // Returning false from this listener leaves Glide's own failure handling in
                    // place.
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean
                    ): Boolean {
                        timeoutHandler.removeCallbacks(timeoutRunnable)
                        // Glide calls the listener on its own thread; the result is handled on the
                        // main looper, where the timeout also runs, so only one of them passes the
                        // flags. A result that arrives after the timeout is ignored. A late success
                        // is then neither shown nor cached.
                        timeoutHandler.post {
                            if (!isTimedOut && !isCallbackCalled) {
                                Log.e(TAG, "Glide加载OSS图片失败: ${e?.message}")

                                // 尝试加载缓存图片
                                val loaded = loadCachedImage(context, imageView)
                                if (!loaded) {
                                    loadDefaultSplashImage(context, imageView)
                                }

                                isCallbackCalled = true
                                callback(true)
                            }
                        }
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap, model: Any, target: Target<Bitmap>, dataSource: DataSource, isFirstResource: Boolean
                    ): Boolean {
                        // Removing the runnable after it has already run does nothing; the
                        // isTimedOut check in the posted block then drops this result.
                        timeoutHandler.removeCallbacks(timeoutRunnable)
                        timeoutHandler.post {
                            if (!isTimedOut && !isCallbackCalled) {
                                Log.d(TAG, "从OSS成功加载启动图片")

                                // This block already runs on the main looper, so the view is set here.
                                imageView?.setImageBitmap(resource)

                                // 缓存图片
                                saveBitmapToCache(context, resource)
                                // 更新缓存过期时间
                                SharedPreferencesUtil.putLong(context, SPLASH_IMAGE_EXPIRE_KEY, System.currentTimeMillis())

                                isCallbackCalled = true
                                callback(true)
                            }
                        }
                        return false
                    }
                })
                .submit()
        } catch (e: Exception) {
            // Reached when URL generation or request setup throws; the flags are checked so a late
            // exception cannot report a second time.
            timeoutHandler.removeCallbacks(timeoutRunnable)
            if (!isTimedOut && !isCallbackCalled) {
                Log.e(TAG, "OSS加载异常: ${e.message}")
                val loaded = loadCachedImage(context, imageView)
                if (!loaded) {
                    loadDefaultSplashImage(context, imageView)
                }
                isCallbackCalled = true
                callback(true)
            }
        }
    }

    // 保存Bitmap到缓存
    private fun saveBitmapToCache(context: Context, bitmap: Bitmap) {
        // Writes the server copy and then stamps the time, so a failed write leaves the old
        // timestamp in place.
        try {
            val cachedFile = File(context.filesDir, SPLASH_SERVER_IMAGE_FILENAME)
            FileOutputStream(cachedFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                outputStream.flush()
            }
            Log.d(TAG, "成功缓存启动图片到: ${cachedFile.absolutePath}")

            // 更新缓存时间戳
            SharedPreferencesUtil.putLong(context, SPLASH_IMAGE_EXPIRE_KEY, System.currentTimeMillis())
        } catch (e: Exception) {
            Log.e(TAG, "缓存启动图片失败", e)
        }
    }

    // 加载默认启动图片
    private fun loadDefaultSplashImage(context: Context, imageView: ImageView?): Boolean {
        // Setting the drawable is posted to the main looper, so any thread may call this; it
        // returns true once the post is scheduled, including when the view is null.
        return try {
            imageView?.let {
                Handler(Looper.getMainLooper()).post {
                    it.setImageResource(R.drawable.default_splash_image)
                }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "加载默认启动图片失败", e)
            false
        }
    }

    // 加载缓存图片
    private fun loadCachedImage(context: Context, imageView: ImageView?): Boolean {
        // Decoding runs on the calling thread, and only the view update is posted to the main
        // looper.
        val cachedFile = File(context.filesDir, SPLASH_SERVER_IMAGE_FILENAME)
        if (!cachedFile.exists() || cachedFile.length() == 0L) {
            return false
        }

        return try {
            val bitmap = BitmapFactory.decodeFile(cachedFile.absolutePath)
            if (bitmap != null) {
                imageView?.let {
                    Handler(Looper.getMainLooper()).post {
                        it.setImageBitmap(bitmap)
                    }
                }
                // True means the file decoded, even when no view was given.
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载缓存启动图片失败", e)
            false
        }
    }

    /**
     * 加载启动图片，优先显示自定义图片，然后检查服务器图片
     * @param context 上下文
     * @param imageView 图片控件
     * @param callback 完成回调(是否加载了有效图片)
     */
    fun loadSplashImage(context: Context, imageView: ImageView, callback: (Boolean) -> Unit = {}) {
        // 首先检查是否有自定义启动图片
        if (hasCustomImage(context)) {
            // This branch sets the view directly rather than posting, so loadSplashImage must be
            // called on the main thread.
            val customImage = loadImage(context)
            if (customImage != null) {
                imageView.setImageBitmap(customImage)
                callback(true)
                return
            }
        }
        // 尝试从服务器获取图片
        // Glide calls the OSS listener on its own thread, so the result is handed to the caller on
        // the main looper, where its views and its own delayed navigation run.
        fetchSplashImageFromServer(context, imageView) { success ->
            Handler(Looper.getMainLooper()).post { callback(success) }
        }

    }

    /**
     * 预加载启动图片（静默后台预取）
     * @param context 上下文
     */
    fun preloadSplashImage(context: Context) {
        // 如果缓存有效，就不重新加载
        if (isCachedImageValid(context)) {
            Log.d(TAG, "缓存启动图片仍然有效，跳过预加载")
            return
        }

        try {
            // 使用OSSImageLoader生成图片URL
            val imageUrl = OSSImageLoader.generateOssUrl(OSS_SPLASH_OBJECT_KEY)

            if (imageUrl.isEmpty()) {
                Log.e(TAG, "预加载失败: OSS URL为空")
                return
            }

            Log.d(TAG, "预加载启动图片: $imageUrl")

            // There is no view here; a successful load only refreshes the cache file and its
            // timestamp through saveBitmapToCache.
            Glide.with(context.applicationContext)
                .asBitmap()
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE) // 禁用Glide缓存，使用自己的缓存逻辑
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        Log.d(TAG, "预加载启动图片成功")
                        // 缓存图片
                        saveBitmapToCache(context, resource)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        Log.e(TAG, "预加载启动图片失败")
                    }

                    // Nothing holds the bitmap outside saveBitmapToCache, so nothing needs
                    // releasing when the load is cleared.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        // 取消加载，无需处理
                    }
                })
        } catch (e: Exception) {
            Log.e(TAG, "预加载启动图片异常", e)
        }
    }

    /**
     * 删除自定义图片
     * @param context 上下文
     * @return 是否删除成功
     */
    fun deleteImage(context: Context): Boolean {
        // With no stored path there is nothing to delete, so this reports success.
        val imagePath =
            SharedPreferencesUtil.getString(context, SPLASH_IMAGE_PREFS_KEY, "")
        if (imagePath.isEmpty()) {
            return true
        }

        val imageFile = File(imagePath)
        // A file that is already gone counts as deleted, so a stale path is still cleared from
        // preferences.
        val deleted = if (imageFile.exists()) imageFile.delete() else true

        // If delete fails, the path is kept so that a later call can try again; the cached server
        // image is never touched here.
        if (deleted) {
            SharedPreferencesUtil.remove(context, SPLASH_IMAGE_PREFS_KEY)
        }

        return deleted
    }
}
