/*
 * Receives WeChat SDK callbacks in a short-lived activity: each intent, whether from creation or
 * from onNewIntent, goes to the API held by WeChatManager, which dispatches back to onReq or
 * onResp on this handler. Login and share responses are sorted by error code and forwarded to
 * WeChatManager's login or share callback, and each handler method ends with finish().
 */
package com.valmetia.pinyin.offline.debug.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.valmetia.imemodule.utils.WeChatManager

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private val TAG = "WXEntryActivity"
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "WXEntryActivity onCreate")
        
        // Finish here when the intent is not handled or fails; a successful dispatch reaches onReq
        // or onResp, which finish the activity.
        try {
            // The safe call yields null when WeChatManager has no API instance, and != true treats
            // that null like a false return, so the activity finishes.
            if (WeChatManager.getInstance().getWXAPI()?.handleIntent(intent, this) != true) finish()
        } catch (e: Exception) {
            Log.e(TAG, "处理微信回调时出错", e)
            finish()
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.i(TAG, "WXEntryActivity onNewIntent")
        // setIntent makes getIntent return this newer intent from now on, matching the intent
        // being handled below.
        setIntent(intent)
        
        try {
            if (WeChatManager.getInstance().getWXAPI()?.handleIntent(intent, this) != true) finish()
        } catch (e: Exception) {
            Log.e(TAG, "处理微信回调时出错", e)
            finish()
        }
    }
    
    override fun onReq(req: BaseReq) {
        Log.i(TAG, "收到微信请求: ${req.javaClass.simpleName}")
        // Requests coming from WeChat are only logged; nothing is forwarded to WeChatManager.
        finish()
    }
    
    override fun onResp(resp: BaseResp) {
        Log.i(TAG, "收到微信响应: type=${resp.type}, errCode=${resp.errCode}, errStr=${resp.errStr}")
        
        when (resp.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                // 处理登录授权响应
                val authResp = resp as SendAuth.Resp
                // The authorization code is read only on ERR_OK; cancel sends a fixed message, and
                // any other error code passes the SDK's errStr to the login callback.
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        val code = authResp.code
                        Log.i(TAG, "登录成功，已获取授权码")
                        WeChatManager.getInstance().onLoginCallback(true, code, null)
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        Log.i(TAG, "用户取消登录")
                        WeChatManager.getInstance().onLoginCallback(false, null, "用户取消")
                    }
                    else -> {
                        Log.e(TAG, "登录失败: ${resp.errStr}")
                        WeChatManager.getInstance().onLoginCallback(false, null, resp.errStr)
                    }
                }
            }
            
            // Share responses follow the same three-way split as login but carry no payload on
            // success.
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {
                // 处理分享响应
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        Log.i(TAG, "分享成功")
                        WeChatManager.getInstance().onShareCallback(true, null)
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        Log.i(TAG, "用户取消分享")
                        WeChatManager.getInstance().onShareCallback(false, "用户取消")
                    }
                    else -> {
                        Log.e(TAG, "分享失败: ${resp.errStr}")
                        WeChatManager.getInstance().onShareCallback(false, resp.errStr)
                    }
                }
            }
        }
        
        // Response types other than login and share skip the when entirely but still close the
        // activity here.
        finish()
    }
}
