package com.valmetia.imemodule.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.GetObjectResult
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

import kotlin.io.use

object OSSImageLoader {
    private const val TAG = "OSSImageLoader"
    /**
     * Null means not initialized; only downloadImage calls into the client, while the other
     * loaders just require it to be non-null.
     */
    private var ossClient: OSSClient? = null
    private var endpoint: String? = null
    private var bucketName: String? = null
    /**
     * Always ends with '/', so a resource name is appended directly, e.g. "skins/skin4/" +
     * "right_black" + ".png".
     */
    private var skinResourceBasePath = "skins/skin4/" // 默认皮肤资源路径

    // 缓存已加载的键盘资源Drawable
    private val drawableCache = ConcurrentHashMap<String, Drawable>()

    /**
     * 初始化OSS客户端
     * @param context 应用上下文
     * @param endpoint OSS endpoint（如：oss-cn-beijing.aliyuncs.com）
     * @param bucketName 存储桶名称
     * @param credentialProvider 凭证提供者（STS或AKSK）
     */
    fun init(context: Context, endpoint: String, bucketName: String, credentialProvider: OSSCredentialProvider) {
        this.endpoint = endpoint
        this.bucketName = bucketName

        // Timeouts are in milliseconds (15 s each), at most 5 requests run at once and each failed
        // request is retried up to 2 times.
        val conf = ClientConfiguration().apply {
            connectionTimeout = 15 * 1000
            socketTimeout = 15 * 1000
            maxConcurrentRequest = 5
            maxErrorRetry = 2
        }
        // Calling init again replaces the client, endpoint and bucket, but leaves drawableCache
        // untouched.
        ossClient = OSSClient(context, endpoint, credentialProvider, conf)
        Log.d(TAG, "OSS客户端初始化完成，endpoint: $endpoint, bucketName: $bucketName")
    }

    /**
     * 使用AK/SK初始化OSS客户端
     * @param context 应用上下文
     * @param endpoint OSS endpoint
     * @param bucketName 存储桶名称
     * @param accessKeyId AccessKeyId
     * @param accessKeySecret AccessKeySecret
     */
    fun initWithAKSK(context: Context, endpoint: String, bucketName: String, accessKeyId: String, accessKeySecret: String) {
        val credentialProvider: OSSCredentialProvider = OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret)
        init(context, endpoint, bucketName, credentialProvider)
    }

    /**
     * 使用STS临时凭证初始化OSS客户端
     * @param context 应用上下文
     * @param endpoint OSS endpoint
     * @param bucketName 存储桶名称
     * @param accessKeyId 临时AccessKeyId
     * @param accessKeySecret 临时AccessKeySecret
     * @param securityToken STS安全令牌
     */
    fun initWithSTS(context: Context, endpoint: String, bucketName: String, accessKeyId: String, accessKeySecret: String, securityToken: String) {
        val credentialProvider: OSSCredentialProvider = OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken)
        init(context, endpoint, bucketName, credentialProvider)
    }

    /**
     * 设置皮肤资源基础路径
     * @param basePath 皮肤资源基础路径，例如 "skins/skin4/"
     */
    fun setSkinResourceBasePath(basePath: String) {
        // Normalizes the trailing slash: "skins/skin5" and "skins/skin5//" both become
        // "skins/skin5/", and an empty string becomes "/".
        skinResourceBasePath = basePath.trimEnd('/') + "/"
        Log.d(TAG, "设置皮肤资源基础路径: $skinResourceBasePath")
    }

    /**
     * 从OSS加载网络图片（objectKey请不包含bucket）
     * @param context 应用上下文
     * @param objectKey OSS中的对象键（如：images/logo.png）
     * @param imageView 目标ImageView
     * @param placeholderResId 占位图资源ID
     * @param errorResId 错误图资源ID
     */
    fun loadImage(
        context: Context,
        objectKey: String,
        imageView: ImageView,
        placeholderResId: Int = 0,
        errorResId: Int = 0
    ) {
        // Without init there is no URL to build, so only the error image (if given) is shown.
        if (ossClient == null || endpoint.isNullOrEmpty() || bucketName.isNullOrEmpty()) {
            Log.e(TAG, "OSS客户端未初始化，请先调用init方法")
            if (errorResId != 0) {
                imageView.setImageResource(errorResId)
            }
            return
        }

        // The URL carries no signature, so the credentials given to init play no part in this
        // Glide load.
        val imageUrl = "https://$bucketName.$endpoint/$objectKey"
        val glideRequest = Glide.with(context)
            .load(imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)

        // A resource ID of 0 means no placeholder or error image is set.
        if (placeholderResId != 0) {
            glideRequest.placeholder(placeholderResId)
        }

        if (errorResId != 0) {
            glideRequest.error(errorResId)
        }

        // DiskCacheStrategy.ALL keeps both the downloaded data and the decoded result on disk, so
        // repeat loads of the same key skip the network.
        glideRequest.into(imageView)
    }

    /**
     * 从OSS加载键盘资源（Drawable形式，用于绘制）
     * @param context 应用上下文
     * @param resourceName 键盘按键名称（e.g., "sym_keyboard_space", "right_black"）
     * @param callback 加载回调，返回Drawable
     */
    fun loadKeyboardResource(context: Context, resourceName: String, callback: (Drawable?) -> Unit) {
        // Reports failure through the callback rather than returning, so callers always get
        // exactly one callback per call.
        if (ossClient == null || endpoint.isNullOrEmpty() || bucketName.isNullOrEmpty()) {
            Log.e(TAG, "OSS客户端未初始化，请先调用init方法")
            callback(null)
            return
        }

        // 检查缓存
        if (drawableCache.containsKey(resourceName)) {
            Log.d(TAG, "从缓存加载键盘资源: $resourceName")
            callback(drawableCache[resourceName])
            return
        }

        // Example: base "skins/skin4/" and name "sym_keyboard_space" give key
        // "skins/skin4/sym_keyboard_space.png".
        val objectKey = "$skinResourceBasePath$resourceName.png"
        val imageUrl = "https://$bucketName.$endpoint/$objectKey"
        
        Log.d(TAG, "加载键盘资源，URL: $imageUrl")

        // 直接使用Glide加载图片资源
        Glide.with(context)
            .asDrawable()
            .load(imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(object : CustomTarget<Drawable>() {
                // Two calls for the same uncached name each start their own load; the later result
                // overwrites the earlier cache entry.
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // 缓存结果
                    drawableCache[resourceName] = resource
                    Log.d(TAG, "键盘资源加载成功并缓存: $resourceName")
                    callback(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // 清理时不需要特殊处理
                }

                // Failures are not cached, so a later call for the same name tries the network
                // again.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    Log.e(TAG, "键盘资源加载失败: $resourceName, URL: $imageUrl")
                    callback(null)
                }
            })
    }

    /**
     * 同步获取键盘资源（从缓存中获取）
     * @param resourceName 键盘按键名称
     * @return Drawable或null（如果缓存中没有）
     */
    fun getKeyboardResourceSync(resourceName: String): Drawable? {
        // Never triggers a load; returns null until loadKeyboardResource or a preload has
        // succeeded for this name.
        return drawableCache[resourceName]
    }

    /**
     * 预加载键盘资源
     * @param context 应用上下文
     * @param resourceNames 需要预加载的资源名称列表
     * @param onProgress 进度回调（可选）
     * @param onComplete 完成回调
     */
    fun preloadKeyboardResources(
        context: Context,
        resourceNames: List<String>,
        onProgress: (loaded: Int, total: Int) -> Unit = { _, _ -> },
        onComplete: () -> Unit
    ) {
        // Counts every finished load, successful or not, so onComplete still fires when some
        // resources fail.
        var loadedCount = 0
        val totalCount = resourceNames.size

        // An empty list completes at once, even if init was never called.
        if (totalCount == 0) {
            onComplete()
            return
        }

        Log.d(TAG, "开始预加载${totalCount}个键盘资源")

        // All loads start together; without init each callback fires synchronously with null, so
        // the count still reaches the total.
        resourceNames.forEach { resourceName ->
            loadKeyboardResource(context, resourceName) { drawable ->
                synchronized(this) {
                    // loadKeyboardResource has already cached a loaded drawable under this name.
                    if (drawable != null) {
                        drawableCache[resourceName] = drawable
                        // 用一个1x1的隐藏ImageView触发一次预渲染
                        try {
                            // The view is never attached to a window; it exists only to measure,
                            // lay out and draw the drawable once.
                            val imageView = ImageView(context)
                            imageView.setLayoutParams(ViewGroup.LayoutParams(1, 1))
                            imageView.visibility = View.INVISIBLE
                            imageView.setImageDrawable(drawable)
                            
                            // 在主线程中触发绘制
                            Handler(Looper.getMainLooper()).post {
                                try {
                                    val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY)
                                    val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY)
                                    imageView.measure(widthMeasureSpec, heightMeasureSpec)
                                    // Lays the view out at exactly 1x1 pixels to match the EXACTLY
                                    // measure specs above.
                                    imageView.layout(0, 0, 1, 1)
                                    // 触发一次draw调用
                                    val canvas = Canvas()
                                    imageView.draw(canvas)
                                    Log.d(TAG, "资源 $resourceName 已预渲染")
                                } catch (e: Exception) {
                                    Log.w(TAG, "预渲染资源 $resourceName 失败: ${e.message}")
                                }
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "创建预渲染视图失败: ${e.message}")
                        }
                    }
                    loadedCount++
                    onProgress(loadedCount, totalCount)

                    // Compares with >= rather than == before firing the completion callback.
                    if (loadedCount >= totalCount) {
                        Log.d(TAG, "键盘资源预加载完成，共${loadedCount}/${totalCount}个")
                        onComplete()
                    }
                }
            }
        }
    }

    /**
     * 清除资源缓存
     */
    fun clearResourceCache() {
        drawableCache.clear()
        Log.d(TAG, "已清除键盘资源缓存")
    }

    /**
     * 从OSS下载图片到本地文件
     * @param objectKey OSS中的对象键
     * @param savePath 本地保存路径
     * @param callback 回调函数，参数：是否成功，文件路径或错误信息
     */
    fun downloadImage(objectKey: String, savePath: String, callback: (Boolean, String) -> Unit) {
        if (ossClient == null || endpoint.isNullOrEmpty() || bucketName.isNullOrEmpty()) {
            Log.e(TAG, "OSS客户端未初始化，请先调用init方法")
            callback(false, "OSS客户端未初始化")
            return
        }

        // A new thread per call; the callback runs on that background thread, so callers must
        // switch threads before touching views.
        Thread {
            try {
                val get = GetObjectRequest(bucketName, objectKey)
                // getObject is a blocking call, which is why the work runs off the caller's
                // thread.
                val ossObject: GetObjectResult? = ossClient?.getObject(get)
                
                if (ossObject != null) {
                    val inputStream = ossObject.objectContent
                    if (inputStream != null) {
                        // use closes the object stream on both success and exception paths.
                        inputStream.use { input ->
                            File(savePath).apply {
                                // Creates missing parent directories; an existing file at savePath
                                // is overwritten.
                                parentFile?.mkdirs()
                                FileOutputStream(this).use { output ->
                                    val buffer = ByteArray(2048)
                                    var len: Int
                                    // Copies in 2048-byte chunks until read returns -1 at end of
                                    // stream.
                                    while (input.read(buffer).also { len = it } != -1) {
                                        output.write(buffer, 0, len)
                                    }
                                    output.flush()
                                }
                            }
                            Log.d(TAG, "OSS图片下载成功: $objectKey")
                            // The success callback runs inside use, before the input stream is
                            // closed.
                            callback(true, savePath)
                        }
                    } else {
                        callback(false, "下载图片失败，返回为空")
                    }
                } else {
                    callback(false, "下载图片失败，返回为空")
                }
            } catch (e: ClientException) {
                Log.e(TAG, "OSS客户端异常: ${e.message}")
                callback(false, "客户端异常: ${e.message}")
            } catch (e: ServiceException) {
                Log.e(TAG, "OSS服务异常: ${e.errorCode}, ${e.requestId}, ${e.hostId}, ${e.message}")
                callback(false, "服务异常: ${e.errorCode}")
            } catch (e: Exception) {
                Log.e(TAG, "OSS下载图片异常: ${e.message}")
                callback(false, "下载异常: ${e.message}")
            }
        }.start()
    }

    /**
     * 获取OSS图片的可访问URL
     * @param objectKey OSS中的对象键
     * @return 完整的OSS图片URL（基于当前endpoint和bucket）
     */
    fun generateOssUrl(objectKey: String): String {
        // Needs only endpoint and bucket, not the client, and returns an empty string when either
        // is missing.
        if (endpoint.isNullOrEmpty() || bucketName.isNullOrEmpty()) {
            Log.e(TAG, "OSS配置未初始化，请先调用init方法")
            return ""
        }
        return "https://$bucketName.$endpoint/$objectKey"
    }
}
