/*
 * Receives WeChat payment results. The intent delivered to this activity is passed to
 * WeChatManager with this activity as the handler. The resulting onResp forwards a payment
 * response to handlePayResp and then closes the activity. Each callback ends by finishing, and an
 * intent the manager does not handle closes the activity at once.
 */
package com.valmetia.imemodule.wxapi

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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!WeChatManager.getInstance().handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent consistent with the intent just handled.
        setIntent(intent)
        if (!WeChatManager.getInstance().handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq: $req")
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "onResp: ${resp?.errCode}")
        if (resp == null) {
            finish()
            return
        }

        // Only COMMAND_PAY_BY_WX is forwarded; any other type is logged and dropped.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WeChatManager.getInstance().handlePayResp(resp)
        }
        finish()
    }

    companion object {
        private const val TAG = "WXPayEntryActivity"
    }
}
