/*
 * Receives WeChat SDK callbacks in this activity. onCreate and onNewIntent pass the delivering
 * intent to WeChatManager with this activity as the handler, and the SDK then reports through
 * onReq or onResp. A login response goes to handleAuthResp, and a share response goes to
 * handleShareResp. Each callback ends with finish, so the activity shows no screen of its own.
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

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This activity is passed as the event handler, so onReq and onResp receive the callbacks;
        // an intent that is not handled reaches neither, and closes it here.
        if (!WeChatManager.getInstance().handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newer intent instead of the one that first started
        // the activity.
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

        // Response types other than login and share are not passed on, but the activity still
        // finishes.
        when (resp.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                WeChatManager.getInstance().handleAuthResp(resp)
            }

            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {
                WeChatManager.getInstance().handleShareResp(resp)
            }
        }
        finish()
    }

    companion object {
        private const val TAG = "WXEntryActivity"
    }
}
