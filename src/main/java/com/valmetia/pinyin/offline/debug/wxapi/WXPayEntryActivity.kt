/*
 * Receives WeChat Pay callbacks: intents from creation or onNewIntent go to the API held by
 * WeChatManager, which dispatches to onReq or onResp. Only COMMAND_PAY_BY_WX responses are
 * reported, through WeChatManager's pay callback as success or a cancel or error message, and each
 * handler method calls finish().
 */
package com.valmetia.pinyin.offline.debug.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.valmetia.imemodule.utils.WeChatManager

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private val TAG = "WXPayEntryActivity"
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "WXPayEntryActivity onCreate")
        
        // Finish when the intent is not handled or fails; otherwise onReq or onResp closes the
        // activity.
        try {
            // A null API from WeChatManager makes the comparison fail just like a false return, so
            // the activity finishes at once.
            if (WeChatManager.getInstance().getWXAPI()?.handleIntent(intent, this) != true) finish()
        } catch (e: Exception) {
            Log.e(TAG, "处理微信支付回调时出错", e)
            finish()
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.i(TAG, "WXPayEntryActivity onNewIntent")
        setIntent(intent)
        
        try {
            if (WeChatManager.getInstance().getWXAPI()?.handleIntent(intent, this) != true) finish()
        } catch (e: Exception) {
            Log.e(TAG, "处理微信支付回调时出错", e)
            finish()
        }
    }
    
    override fun onReq(req: BaseReq) {
        Log.i(TAG, "收到微信请求: ${req.javaClass.simpleName}")
        finish()
    }
    
    override fun onResp(resp: BaseResp) {
        Log.i(TAG, "收到微信支付响应: type=${resp.type}, errCode=${resp.errCode}, errStr=${resp.errStr}")
        
        // Payment results are told apart by errCode alone: ERR_OK reports success with no message,
        // ERR_USER_CANCEL a fixed cancel text, any other code the SDK's errStr.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    Log.i(TAG, "支付成功")
                    WeChatManager.getInstance().onPayCallback(true, null)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    Log.i(TAG, "用户取消支付")
                    WeChatManager.getInstance().onPayCallback(false, "用户取消")
                }
                else -> {
                    Log.e(TAG, "支付失败: ${resp.errStr}")
                    WeChatManager.getInstance().onPayCallback(false, resp.errStr)
                }
            }
        }
        
        // Any other response type is only logged, yet still ends the activity.
        finish()
    }
}
