/*
 * Wraps one shared WeChat SDK handle for login, text and webpage sharing, and payment. Each
 * request method checks installation through the handle that init creates, stores the caller's
 * lambda in the one-slot field for its kind, and sends a request. The result comes back later
 * through either the on*Callback methods or the handle*Resp methods, which invoke the stored
 * lambda once and then clear it. init must run first: with no handle, every request reports that
 * WeChat is not installed. The callback fields are plain vars that all of these methods share
 * without locking.
 */
package com.valmetia.imemodule.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.valmetia.imemodule.application.ImeSdkApplication
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * 微信SDK管理类
 * 处理微信登录、分享和支付功能
 */
class WeChatManager private constructor() {
    
    /**
     * Null until init runs; every use goes through ?. so an uninitialized manager never sends
     * anything.
     */
    private var wxApi: IWXAPI? = null
    /**
     * Each slot holds only the latest pending callback of its kind, so a second request made
     * before the first answers replaces it, and the replaced lambda never runs.
     */
    private var shareCallback: ((Boolean, String?) -> Unit)? = null
    private var loginCallback: ((String?, String?) -> Unit)? = null
    private var payCallback: ((Boolean, String?) -> Unit)? = null
    
    companion object {
        @Volatile
        private var instance: WeChatManager? = null
        
        fun getInstance(): WeChatManager {
            // Double-checked locking: once the instance is set, the fast path skips the lock, and
            // the second check inside the lock stops two threads from both constructing one.
            return instance ?: synchronized(this) {
                instance ?: WeChatManager().also { instance = it }
            }
        }
        
        private const val TAG = "WeChatManager"
    }

    fun onShareCallback(success: Boolean, errorMsg: String?) {
        Log.i(TAG, "收到分享回调: success=$success, errorMsg=$errorMsg")
        shareCallback?.invoke(success, errorMsg)
        // Clearing after invoking makes the callback fire at most once; a repeated result finds
        // null and is ignored.
        shareCallback = null
    }

    fun onLoginCallback(success: Boolean, code: String?, errorMsg: String?) {
        Log.i(TAG, "收到登录回调: success=$success, code=$code, errorMsg=$errorMsg")

        // A success flag with a null code counts as failure, so the caller gets (null, errorMsg)
        // instead of a null code with no error.
        if (success && code != null) {
            loginCallback?.invoke(code, null)
        } else {
            loginCallback?.invoke(null, errorMsg)
        }
        loginCallback = null
    }

    fun onPayCallback(success: Boolean, errorMsg: String?) {
        Log.i(TAG, "收到支付回调: success=$success, errorMsg=$errorMsg")
        payCallback?.invoke(success, errorMsg)
        payCallback = null
    }
    
    /**
     * 初始化微信SDK
     */
    fun init(context: Context) {
        // 注册到微信
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
        wxApi?.registerApp("YOUR_WECHAT_APP_ID")
        
        // 监听微信SDK注册状态广播
        context.registerReceiver(object : BroadcastReceiver() {
            // Registration is repeated each time the refresh broadcast arrives; the receiver is
            // registered as exported so that a broadcast sent by another app can reach it.
            override fun onReceive(context: Context, intent: Intent) {
                // 重新注册到微信
                wxApi?.registerApp("YOUR_WECHAT_APP_ID")
            }
        }, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), Context.RECEIVER_EXPORTED)
        
        Log.i(TAG, "微信SDK初始化完成")
    }
    
    /**
     * 获取IWXAPI实例
     */
    fun getWXAPI(): IWXAPI? = wxApi
    
    /**
     * 检查微信是否已安装
     */
    fun isWeChatInstalled(): Boolean {
        // Returns false both when WeChat is absent and when init has not run yet, so requests made
        // before init fail with the not-installed message.
        return wxApi?.isWXAppInstalled ?: false
    }
    
    /**
     * 发起微信登录
     * @param callback 登录结果回调，参数为授权码(code)和错误信息
     */
    fun login(callback: (code: String?, error: String?) -> Unit) {
        // The check runs before the callback is stored, so an early failure reports straight to
        // the caller and leaves any pending login callback in place.
        if (!isWeChatInstalled()) {
            callback(null, "微信未安装")
            return
        }
        
        // 保存登录回调
        loginCallback = callback
        
        // 构建授权请求
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // A fresh random value is made for each request; nothing in this class compares it
            // with the value carried back in the response.
            state = UUID.randomUUID().toString()
        }
        
        // 发起授权请求；未能发出时回调失败，否则调用方一直等不到结果
        if (wxApi?.sendReq(req) != true) onLoginCallback(false, null, "微信请求发送失败")
    }
    
    /**
     * 分享文本到微信
     * @param text 要分享的文本
     * @param scene 分享场景：0-会话（好友），1-朋友圈，其他-收藏
     * @param callback 分享结果回调
     */
    fun shareText(text: String, scene: Int, callback: (Boolean, String?) -> Unit) {
        if (!isWeChatInstalled()) {
            callback(false, "微信未安装")
            return
        }
        
        // 保存分享回调
        shareCallback = callback
        
        // 构建文本消息
        val textObj = WXTextObject().apply {
            this.text = text
        }
        
        val msg = WXMediaMessage().apply {
            mediaObject = textObj
            description = text
        }
        
        val req = SendMessageToWX.Req().apply {
            transaction = buildTransaction("text")
            message = msg
            // Any value other than 0 or 1 falls to favorites; for example, scene 2 or -1 saves the
            // text to favorites rather than sending it to a chat.
            this.scene = when (scene) {
                0 -> SendMessageToWX.Req.WXSceneSession // 会话
                1 -> SendMessageToWX.Req.WXSceneTimeline // 朋友圈
                else -> SendMessageToWX.Req.WXSceneFavorite // 收藏
            }
        }
        
        // A null handle and a false return from sendReq both count as failure, and both report
        // through onShareCallback, which also clears the stored callback.
        if (wxApi?.sendReq(req) != true) onShareCallback(false, "微信请求发送失败")
    }
    
    /**
     * 分享网页到微信
     * @param url 网页地址
     * @param title 标题
     * @param description 描述
     * @param thumbBitmap 缩略图
     * @param scene 分享场景：0-会话（好友），1-朋友圈，其他-收藏
     * @param callback 分享结果回调
     */
    fun shareWebpage(
        url: String,
        title: String,
        description: String,
        thumbBitmap: Bitmap?,
        scene: Int,
        callback: (Boolean, String?) -> Unit
    ) {
        if (!isWeChatInstalled()) {
            callback(false, "微信未安装")
            return
        }
        
        // 保存分享回调
        shareCallback = callback
        
        // 构建网页对象
        val webpage = WXWebpageObject().apply {
            webpageUrl = url
        }
        
        val msg = WXMediaMessage(webpage).apply {
            this.title = title
            this.description = description
            
            // 设置缩略图
            if (thumbBitmap != null) {
                // The thumbnail is forced to 150 by 150 without keeping the aspect ratio, so a 300
                // by 150 image comes out squashed.
                val thumbBmp = Bitmap.createScaledBitmap(thumbBitmap, 150, 150, true)
                thumbData = bitmapToByteArray(thumbBmp)
                // createScaledBitmap can return the input itself when no scaling is needed;
                // recycling only a distinct copy keeps the caller's bitmap usable.
                if (thumbBmp != thumbBitmap) {
                    thumbBmp.recycle()
                }
            }
        }
        
        val req = SendMessageToWX.Req().apply {
            transaction = buildTransaction("webpage")
            message = msg
            this.scene = when (scene) {
                0 -> SendMessageToWX.Req.WXSceneSession // 会话
                1 -> SendMessageToWX.Req.WXSceneTimeline // 朋友圈
                else -> SendMessageToWX.Req.WXSceneFavorite // 收藏
            }
        }
        
        // 调试信息
        val packageName = ImeSdkApplication.context.packageName
        // These lines only log; they read the application-wide context, so
        // ImeSdkApplication.context must already be set when a webpage is shared.
        val applicationId = ImeSdkApplication.context.applicationInfo.processName
        Log.i(TAG, "当前应用包名：$packageName")
        Log.i(TAG, "当前应用ID：$applicationId")
        Log.i(TAG, "微信开放平台注册的AppID：YOUR_WECHAT_APP_ID")
        Log.i(TAG, "微信回调Activity应该位于：$packageName.wxapi.WXEntryActivity")
        
        val result = wxApi?.sendReq(req)
        Log.i(TAG, "发送分享请求结果：$result")
    }
    
    /**
     * Bitmap转byte数组
     */
    private fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val outputStream = ByteArrayOutputStream()
        // JPEG at quality 80 drops any alpha channel, and the returned bytes become the message's
        // thumbData.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
        return outputStream.toByteArray()
    }
    
    /**
     * 处理支付请求
     * @param prepayId 预支付交易会话ID
     * @param partnerId 商户号
     * @param nonceStr 随机字符串
     * @param timeStamp 时间戳
     * @param sign 签名
     * @param callback 支付结果回调
     */
    fun pay(
        prepayId: String,
        partnerId: String,
        nonceStr: String,
        timeStamp: String,
        sign: String,
        callback: (Boolean, String?) -> Unit
    ) {
        if (!isWeChatInstalled()) {
            callback(false, "微信未安装")
            return
        }
        
        // 保存支付回调
        payCallback = callback
        
        // 构建支付请求
        val request = PayReq().apply {
            appId = "YOUR_WECHAT_APP_ID"
            this.partnerId = partnerId
            this.prepayId = prepayId
            // The package value is fixed for every payment request, while the other signed fields
            // pass through unchanged from the caller.
            packageValue = "Sign=WXPay"
            this.nonceStr = nonceStr
            this.timeStamp = timeStamp
            this.sign = sign
        }
        
        // 发起支付请求
        wxApi?.sendReq(request)
    }

    /**
     * 处理微信回调Intent
     * @return 是否已交给handler处理；未初始化或无法识别的Intent返回false
     */
    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler): Boolean {
        return wxApi?.handleIntent(intent, handler) == true
    }

    /**
     * 处理授权回调
     */
    fun handleAuthResp(resp: BaseResp) {
        when (resp.errCode) {
            // An ERR_OK response that is not a SendAuth.Resp invokes nothing, yet the callback is
            // still cleared below.
            BaseResp.ErrCode.ERR_OK -> {
                // 授权成功，获取code
                if (resp is SendAuth.Resp) {
                    val code = resp.code
                    loginCallback?.invoke(code, null)
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                loginCallback?.invoke(null, "用户取消授权")
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                loginCallback?.invoke(null, "授权被拒绝")
            }
            else -> {
                // Codes without their own branch are carried in the message; for example, errCode
                // -5 gives "授权失败，错误码：-5".
                loginCallback?.invoke(null, "授权失败，错误码：${resp.errCode}")
            }
        }
        // The callback is cleared on every branch, including the one that invokes nothing, so
        // later responses for the same request have no effect.
        loginCallback = null
    }

    /**
     * 处理分享回调
     */
    fun handleShareResp(resp: BaseResp) {
        // Unlike the auth handler, there is no separate denied case here: every code other than OK
        // and user cancel reports a failure that includes its code.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                shareCallback?.invoke(true, null)
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                shareCallback?.invoke(false, "用户取消分享")
            }
            else -> {
                shareCallback?.invoke(false, "分享失败，错误码：${resp.errCode}")
            }
        }
        shareCallback = null
    }

    /**
     * 处理支付回调
     */
    fun handlePayResp(resp: BaseResp) {
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // 支付成功
                payCallback?.invoke(true, null)
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                // 用户取消支付
                payCallback?.invoke(false, "用户取消支付")
            }
            else -> {
                // 其他错误
                payCallback?.invoke(false, "支付失败，错误码：${resp.errCode}")
            }
        }
        // The callback is cleared after any outcome, so one payment request yields at most one
        // callback through this path or through onPayCallback.
        payCallback = null
    }

    /**
     * 构建事务ID
     */
    private fun buildTransaction(type: String): String {
        // The id is the prefix plus the current milliseconds; for example, type "text" at millis
        // 123456 gives "text123456", and two requests made in the same millisecond get the same
        // id.
        return "$type${System.currentTimeMillis()}"
    }
}
