/*
 * Shows the login or registration page background from a remote bucket URL, falling back to a copy
 * cached in the app's files directory and then to a bundled drawable. loadBackground checks the
 * cached file and a saved timestamp from SharedPreferencesUtil; if both pass it shows the file,
 * otherwise loadFromOSS fetches a bitmap through Glide while a five-second main-looper timeout
 * races the download. A successful fetch writes the bitmap to the cache file and stamps the time,
 * so calls in the next twelve hours reuse it. preloadBackgrounds and saveBackgroundToCache fill
 * the same file and key, so each page's cache is selected only by the login/register flag. The
 * scale type comes from comparing the screen's width-to-height ratio with the image's.
 */
package com.valmetia.imemodule.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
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
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * 登录背景图片管理器
 * 负责管理登录和注册页面的背景图片，支持OSS存储和本地缓存
 */
object LoginBackgroundManager {

    private const val TAG = "LoginBackgroundManager"
    
    // OSS配置
    private const val OSS_BUCKET = "assets-bucket"
    private const val OSS_ENDPOINT = "storage.example"
    
    // OSS文件路径配置
    private const val OSS_LOGIN_BG_OBJECT_KEY = "background/login_background.jpg"
    private const val OSS_REGISTER_BG_OBJECT_KEY = "background/register_background.jpg"
    
    // 缓存键配置
    private const val LOGIN_BG_EXPIRE_KEY = "login_bg_expire_time"
    private const val REGISTER_BG_EXPIRE_KEY = "register_bg_expire_time"
    /**
     * The stored value is the save time, not an end time; isCachedImageValid adds
     * TimeUnit.HOURS.toMillis(12) = 43,200,000 ms to it.
     */
    private const val CACHE_EXPIRE_HOURS = 12L // 缓存过期时间：12小时
    /**
     * Delay after which the timeout in loadFromOSS shows the cached or default image instead of
     * waiting for the download.
     */
    private const val SERVER_REQUEST_TIMEOUT = 5000L // 服务器请求超时时间：5秒
    
    // 缓存文件名
    const val LOGIN_BG_FILENAME = "login_background.jpg"
    /**
     * Public so other code can name the same files under context.filesDir; each file name pairs
     * with one expire key and one remote object key.
     */
    const val REGISTER_BG_FILENAME = "register_background.jpg"

    /**
     * 智能适配图片到ImageView
     * 根据屏幕尺寸和图片尺寸智能选择ScaleType
     */
    private fun loadAdaptiveBackground(context: Context, imageView: ImageView, imageData: ByteArray?): Boolean {
        // Null data means there is nothing to show; returning false lets the caller move on to its
        // next fallback.
        if (imageData == null) return false
        
        try {
            // 获取屏幕尺寸
            val displayMetrics = context.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels
            val screenRatio = screenWidth.toFloat() / screenHeight.toFloat()
            
            // 获取图片尺寸
            val options = BitmapFactory.Options().apply {
                // A bounds-only decode reads the width and height without allocating pixels; the
                // full decode happens later inside Glide.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)
            val imageWidth = options.outWidth
            val imageHeight = options.outHeight
            // If the bounds cannot be read, BitmapFactory sets outWidth and outHeight to -1, which
            // gives a ratio of 1.0, and the bytes are still handed to Glide.
            val imageRatio = imageWidth.toFloat() / imageHeight.toFloat()
            
            Log.d(TAG, "屏幕尺寸: ${screenWidth}x${screenHeight}, 比例: $screenRatio")
            Log.d(TAG, "图片尺寸: ${imageWidth}x${imageHeight}, 比例: $imageRatio")
            
            // 计算比例差异
            val ratioDiff = Math.abs(screenRatio - imageRatio)
            
            // 智能选择ScaleType
            val scaleType = when {
                // Example: a 1080x2400 screen (0.45) and a 1080x2340 image (about 0.4615) differ
                // by about 0.012, so FIT_XY is chosen; a 1080x1920 image (0.5625) differs by
                // 0.1125 and falls through to the next branches.
                ratioDiff < 0.1 -> {
                    // 比例相近，使用 fitXY 直接填充
                    Log.d(TAG, "图片比例与屏幕接近，使用 fitXY")
                    ImageView.ScaleType.FIT_XY
                }
                // Both remaining branches choose CENTER_CROP; they differ only in the log line.
                imageRatio > screenRatio -> {
                    // 图片比屏幕宽，避免拉伸，使用 centerCrop
                    Log.d(TAG, "图片比屏幕宽，使用 centerCrop")
                    ImageView.ScaleType.CENTER_CROP
                }
                else -> {
                    // 图片比屏幕窄，避免拉伸，使用 centerCrop
                    Log.d(TAG, "图片比屏幕窄，使用 centerCrop")
                    ImageView.ScaleType.CENTER_CROP
                }
            }
            
            // This sets the view's own scale type; the Glide request below also applies its own
            // centerCrop transformation to the decoded image.
            imageView.scaleType = scaleType
            
            // 加载图片
            Glide.with(context)
                .load(imageData)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop() // Glide层面使用centerCrop，避免拉伸
                .into(imageView)
            
            // True means the Glide request was started, not that the image has finished loading.
            return true
        } catch (e: Exception) {
            Log.e(TAG, "加载自适应背景图片失败", e)
            return false
        }
    }

    /**
     * 检查缓存图片是否有效
     */
    private fun isCachedImageValid(context: Context, expireKey: String, filename: String): Boolean {
        // 检查时间戳
        val expireTime = SharedPreferencesUtil.getLong(context, expireKey, 0)
        // Zero is the default when no timestamp was ever saved under this key, so a page with no
        // prior fetch or save counts as invalid.
        if (expireTime == 0L) return false
        
        val currentTime = System.currentTimeMillis()
        val expireMillis = TimeUnit.HOURS.toMillis(CACHE_EXPIRE_HOURS)
        // The boundary is inclusive: for a save at time T, the cache stays valid up to and
        // including T + 43,200,000 ms.
        val isTimeValid = currentTime <= expireTime + expireMillis
        
        // 检查文件是否存在且不为空
        val cacheFile = File(context.filesDir, filename)
        // An empty file counts as missing, which forces a fresh download.
        val isFileValid = cacheFile.exists() && cacheFile.length() > 0
        
        Log.d(TAG, "缓存图片检查($filename): 文件存在=$isFileValid, 是否过期=${!isTimeValid}, 当前时间=$currentTime, 过期时间=${expireTime + expireMillis}, 缓存时间=$expireTime")
        return isFileValid && isTimeValid
    }

    /**
     * 加载背景图片
     * @param context 上下文
     * @param imageView 目标ImageView
     * @param isLoginPage 是否为登录页面（false为注册页面）
     * @param defaultResId 默认背景资源ID
     * @param callback 加载完成回调
     */
    fun loadBackground(
        context: Context,
        imageView: ImageView,
        isLoginPage: Boolean = true,
        defaultResId: Int = R.drawable.default_login_background,
        callback: (Boolean) -> Unit = {}
    ) {
        // The flag picks a matching triple of cache file, preference key and remote object, so the
        // login and register pages never share a cache.
        val filename = if (isLoginPage) LOGIN_BG_FILENAME else REGISTER_BG_FILENAME
        val expireKey = if (isLoginPage) LOGIN_BG_EXPIRE_KEY else REGISTER_BG_EXPIRE_KEY
        val ossObjectKey = if (isLoginPage) OSS_LOGIN_BG_OBJECT_KEY else OSS_REGISTER_BG_OBJECT_KEY
        
        // 检查缓存图片是否有效
        if (isCachedImageValid(context, expireKey, filename)) {
            Log.d(TAG, "使用有效的缓存背景图片: $filename")
            // If the cache passes the check but showing it fails, control falls through to the
            // download instead of returning.
            if (loadCachedBackground(context, imageView, filename)) {
                callback(true)
                return
            }
        }
        
        // 需要从OSS下载图片
        loadFromOSS(context, imageView, ossObjectKey, filename, expireKey, defaultResId, callback)
    }

    /**
     * 从OSS加载图片
     */
    private fun loadFromOSS(
        context: Context,
        imageView: ImageView,
        ossObjectKey: String,
        cacheFilename: String,
        expireKey: String,
        defaultResId: Int,
        callback: (Boolean) -> Unit
    ) {
        // These locals are captured by the timeout runnable and by both listener callbacks; every
        // later path checks them and skips its work once either one is set.
        var isCallbackCalled = false
        var isTimedOut = false
        
        // 设置超时处理
        val timeoutHandler = Handler(Looper.getMainLooper())
        // Runs only if no other path has claimed the result; it shows the cached file or else the
        // default drawable, then marks the request done so a late download is ignored.
        val timeoutRunnable = Runnable {
            if (!isCallbackCalled) {
                isTimedOut = true
                Log.w(TAG, "OSS请求超时，使用本地缓存或默认背景: $cacheFilename")
                if (!loadCachedBackground(context, imageView, cacheFilename)) {
                    loadDefaultBackground(context, imageView, defaultResId)
                }
                isCallbackCalled = true
                callback(true)
            }
        }
        // The timeout is armed before the request starts, so it fires even if the download never
        // reports back; each other path removes it first.
        timeoutHandler.postDelayed(timeoutRunnable, SERVER_REQUEST_TIMEOUT)
        
        try {
            // 生成OSS URL
            val ossUrl = generateOssUrl(ossObjectKey)
            if (ossUrl.isEmpty()) {
                // 取消超时
                timeoutHandler.removeCallbacks(timeoutRunnable)
                Log.e(TAG, "OSS URL为空，使用本地缓存或默认背景: $cacheFilename")
                if (!loadCachedBackground(context, imageView, cacheFilename)) {
                    loadDefaultBackground(context, imageView, defaultResId)
                }
                isCallbackCalled = true
                callback(true)
                return
            } else {
                Log.d(TAG, "正在从OSS加载背景图片: $ossUrl")
                
                // The application context keeps the request independent of the page's lifecycle.
                // Glide's disk cache is skipped because the file in filesDir serves as the cache.
                // submit() runs the load without a view target, so the listener delivers the
                // result.
                Glide.with(context.applicationContext)
                    .asBitmap()
                    .load(ossUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // 取消超时
                            timeoutHandler.removeCallbacks(timeoutRunnable)
                            
                            // Glide calls this on its own thread; the fallback loads into the view,
                            // which Glide allows only on the main thread.
                            timeoutHandler.post {
                                // This runs on the main looper, after the timeout may already have
                                // fired; a failure that arrives after the timeout changes nothing.
                                if (!isTimedOut && !isCallbackCalled) {
                                    Log.e(TAG, "Glide加载OSS图片失败: ${e?.message}")
                                    if (!loadCachedBackground(context, imageView, cacheFilename)) {
                                        loadDefaultBackground(context, imageView, defaultResId)
                                    }
                                    isCallbackCalled = true
                                    callback(true)
                                }
                            }
                            return false // 让Glide继续处理（使用错误占位符）
                        }
                        
                        override fun onResourceReady(
                            resource: Bitmap,
                            model: Any,
                            target: Target<Bitmap>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            // 取消超时
                            timeoutHandler.removeCallbacks(timeoutRunnable)
                            
                            // Like a failure, the result is handled on the main looper, where the
                            // timeout also runs, so the flags are never read by two threads at once.
                            timeoutHandler.post {
                                // saveBitmapToCache catches and logs its own errors, so the
                                // timestamp is stamped whether or not the file was written. The
                                // bitmap in memory is shown directly rather than re-read from
                                // disk.
                                if (!isTimedOut && !isCallbackCalled) {
                                    Log.d(TAG, "从OSS成功加载背景图片: $cacheFilename")
                                    // 缓存图片到本地
                                    saveBitmapToCache(context, resource, cacheFilename)
                                    // 保存缓存时间戳
                                    SharedPreferencesUtil.putLong(context, expireKey, System.currentTimeMillis())
                                    // 使用自适应加载方式显示
                                    setAdaptiveBitmap(context, imageView, resource)
                                    isCallbackCalled = true
                                    callback(true)
                                }
                                // A result that arrives after the timeout or after the callback
                                // already ran leaves the view and cache untouched.
                            }
                            return false // 让Glide继续处理（使用target）
                        }
                    })
                    .submit()
            }
            
        } catch (e: Exception) {
            // 取消超时
            timeoutHandler.removeCallbacks(timeoutRunnable)
            // Reached when building or submitting the request throws synchronously; this code runs
            // on the caller's thread, not through the main-looper post.
            if (!isTimedOut && !isCallbackCalled) {
                Log.e(TAG, "OSS加载异常: ${e.message}")
                if (!loadCachedBackground(context, imageView, cacheFilename)) {
                    loadDefaultBackground(context, imageView, defaultResId)
                }
                isCallbackCalled = true
                callback(true)
            }
        }
    }

    /**
     * 智能设置Bitmap到ImageView
     */
    private fun setAdaptiveBitmap(context: Context, imageView: ImageView, bitmap: Bitmap) {
        try {
            // 获取屏幕尺寸
            val displayMetrics = context.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels
            // Uses the same ratio rule as loadAdaptiveBackground, but needs no bounds decode
            // because the bitmap already carries its size.
            val screenRatio = screenWidth.toFloat() / screenHeight.toFloat()
            
            // 图片尺寸
            val imageWidth = bitmap.width
            val imageHeight = bitmap.height
            val imageRatio = imageWidth.toFloat() / imageHeight.toFloat()
            
            // 计算比例差异
            val ratioDiff = Math.abs(screenRatio - imageRatio)
            
            // 智能选择ScaleType
            val scaleType = when {
                // Unlike loadAdaptiveBackground, no Glide transformation follows, so FIT_XY here
                // stretches the bitmap itself to fill the view.
                ratioDiff < 0.1 -> ImageView.ScaleType.FIT_XY // 比例相近，直接填充
                else -> ImageView.ScaleType.CENTER_CROP // 避免拉伸，裁剪填充
            }
            
            // Posted to the main looper so the view is changed there; even when the caller is
            // already on the main thread, the update waits for the next message.
            Handler(Looper.getMainLooper()).post {
                imageView.scaleType = scaleType
                imageView.setImageBitmap(bitmap)
            }
            
        } catch (e: Exception) {
            // If computing the ratio throws, the bitmap is still shown, keeping the view's current
            // scale type.
            Log.e(TAG, "设置适配位图失败", e)
            // 降级处理
            Handler(Looper.getMainLooper()).post {
                imageView.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * 保存图片到本地缓存
     */
    private fun saveBitmapToCache(context: Context, bitmap: Bitmap, filename: String) {
        try {
            // This is the same path that isCallbackCalled's fallbacks, isCachedImageValid and
            // loadCachedBackground read, so writing here replaces the file those checks use.
            val cacheFile = File(context.filesDir, filename)
            // The bitmap is re-encoded as JPEG at quality 90 whatever format the download had; use
            // closes the stream even if compress throws.
            FileOutputStream(cacheFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                outputStream.flush()
            }
            Log.d(TAG, "成功缓存背景图片到: ${cacheFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "缓存背景图片失败: $filename", e)
        }
    }

    /**
     * 加载本地缓存的背景图片
     */
    private fun loadCachedBackground(context: Context, imageView: ImageView, filename: String): Boolean {
        val cacheFile = File(context.filesDir, filename)
        // Only the file is checked here, not the timestamp, so the timeout and failure fallbacks
        // may show an image older than twelve hours.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            return try {
                val imageData = cacheFile.readBytes()
                // Reads the whole file into memory and returns loadAdaptiveBackground's result; a
                // read error yields false, so the caller shows the default drawable instead.
                loadAdaptiveBackground(context, imageView, imageData)
            } catch (e: Exception) {
                Log.e(TAG, "加载缓存背景图片失败: $filename", e)
                false
            }
        }
        return false
    }

    /**
     * 加载默认背景
     */
    private fun loadDefaultBackground(context: Context, imageView: ImageView, defaultResId: Int): Boolean {
        // Glide applies centerCrop to the bundled drawable; the view's scale type is not changed
        // here, so it keeps whatever was set before.
        return try {
            Glide.with(context)
                .load(defaultResId)
                .centerCrop() // 默认背景也使用centerCrop避免拉伸
                .into(imageView)
            true
        } catch (e: Exception) {
            Log.e(TAG, "加载默认背景图片失败", e)
            false
        }
    }

    /**
     * 预加载背景图片
     */
    fun preloadBackgrounds(context: Context) {
        // Each page is handled on its own, so one page's fresh cache does not stop the other page
        // from downloading.
        preloadBackground(context, true)
        preloadBackground(context, false)
    }

    private fun preloadBackground(context: Context, isLoginPage: Boolean) {
        val filename = if (isLoginPage) LOGIN_BG_FILENAME else REGISTER_BG_FILENAME
        val expireKey = if (isLoginPage) LOGIN_BG_EXPIRE_KEY else REGISTER_BG_EXPIRE_KEY
        val ossObjectKey = if (isLoginPage) OSS_LOGIN_BG_OBJECT_KEY else OSS_REGISTER_BG_OBJECT_KEY
        
        // Returning early here means repeated calls within twelve hours of a save start no
        // requests.
        if (isCachedImageValid(context, expireKey, filename)) {
            Log.d(TAG, "缓存背景图片仍然有效，跳过预加载: $filename")
            return
        }
        
        try {
            // 异步预加载，不阻塞当前操作
            val ossUrl = generateOssUrl(ossObjectKey)
            if (ossUrl.isEmpty()) {
                Log.e(TAG, "预加载失败: OSS URL为空")
                return
            }
            
            Log.d(TAG, "预加载背景图片: $ossUrl")
            
            // 使用CustomTarget异步加载
            Glide.with(context.applicationContext)
                .asBitmap()
                .load(ossUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(object : CustomTarget<Bitmap>() {
                    // Writes the file and the timestamp without touching any view, so a later
                    // loadBackground finds a valid cache and skips the download.
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        Log.d(TAG, "预加载背景图片成功: $filename")
                        // 缓存图片到本地
                        saveBitmapToCache(context, resource, filename)
                        // 保存缓存时间戳
                        SharedPreferencesUtil.putLong(context, expireKey, System.currentTimeMillis())
                    }
                    
                    // There is nothing to release, because the bitmap is passed to
                    // saveBitmapToCache inside onResourceReady and is not kept afterwards.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                    
                    // A failed preload leaves the previous file and timestamp as they were.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        Log.e(TAG, "预加载背景图片失败: $filename")
                    }
                })
                
        } catch (e: Exception) {
            Log.e(TAG, "预加载背景图片异常: $filename", e)
        }
    }

    /**
     * 保存背景图片到缓存（用于手动替换）
     */
    fun saveBackgroundToCache(context: Context, imageData: ByteArray, isLoginPage: Boolean = true) {
        try {
            // The bytes are written exactly as given, with no decoding or re-encoding, and stamped
            // as fresh, so they are shown for the next twelve hours.
            val filename = if (isLoginPage) LOGIN_BG_FILENAME else REGISTER_BG_FILENAME
            val expireKey = if (isLoginPage) LOGIN_BG_EXPIRE_KEY else REGISTER_BG_EXPIRE_KEY
            
            val cacheFile = File(context.filesDir, filename)
            // Opening the stream truncates any existing file; if the write throws, the timestamp
            // update below is skipped and the previous stamp stays.
            FileOutputStream(cacheFile).use { outputStream ->
                outputStream.write(imageData)
                outputStream.flush()
            }
            
            // 更新缓存时间戳
            SharedPreferencesUtil.putLong(context, expireKey, System.currentTimeMillis())
            
            Log.d(TAG, "成功缓存背景图片，大小: ${imageData.size} 字节，文件: $filename")
        } catch (e: Exception) {
            Log.e(TAG, "缓存背景图片失败", e)
        }
    }

    /**
     * 生成OSS URL
     */
    fun generateOssUrl(objectKey: String): String {
        // Builds the URL with the bucket as a subdomain of the endpoint and the object key as the
        // path, inserting the key as it stands, without URL encoding.
        return "https://${OSS_BUCKET}.${OSS_ENDPOINT}/$objectKey"
    }
}
