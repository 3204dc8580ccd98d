/*
 * Tests that the app's WeChat callback activities, under both the app package and the debug
 * package, take SDK responses and hand them to the callbacks registered with WeChatManager, and
 * checks two demo screens. installWeChat puts a package into Robolectric's package manager so the
 * SDK makes its requests, response builds an Intent carrying a response, and deliver launches a
 * callback activity with it. Each check registers its callback first, then delivers, then reads
 * what the callback stored, so that order must be kept.
 */
package com.valmetia.imemodule

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import com.valmetia.imemodule.ui.activity.ScreenInfoActivity
import com.valmetia.imemodule.ui.activity.WeChatDemoActivity
import com.valmetia.imemodule.utils.WeChatManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.valmetia.imemodule.wxapi.WXEntryActivity as EntryActivity
import com.valmetia.imemodule.wxapi.WXPayEntryActivity as PayEntryActivity
import com.valmetia.pinyin.offline.debug.wxapi.WXEntryActivity as DebugEntryActivity
import com.valmetia.pinyin.offline.debug.wxapi.WXPayEntryActivity as DebugPayEntryActivity

class WeChatTest : AppTest() {

    /** Installs a WeChat app, signed as the SDK expects WeChat to be, so that requests are made. */
    private fun installWeChat() {
        val sdkClass = javaClass.classLoader!!.getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!
        // The value is the first run in the SDK class's bytes that starts with 308 and continues
        // with at least 1000 hex characters; ISO-8859-1 maps each byte to one char, so no byte is
        // lost in the text.
        val signature = Regex("308[0-9a-f]{1000,}").find(String(sdkClass.readBytes(), Charsets.ISO_8859_1))!!.value
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
        })
    }

    /** A response as WeChat sends it to the app's callback activity. */
    private fun response(target: Class<out Activity>, resp: BaseResp): Intent {
        val content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
        val sdkVersion = 0x28000000
        // toBundle writes the response's fields into the extras that the callback activity reads
        // back.
        val extras = Bundle().also { resp.toBundle(it) }
        return Intent(app, target).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", sdkVersion)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, "com.tencent.mm"))
    }

    private fun deliver(target: Class<out Activity>, resp: BaseResp) {
        // The callback activities must be exported, since responses are started from another app.
        assertTrue(app.packageManager.getActivityInfo(ComponentName(app, target), 0).exported)
        val activity = Robolectric.buildActivity(target, response(target, resp)).create().get()
        // Each callback activity must finish itself during create once it has handled the
        // response.
        assertTrue(activity.isFinishing)
    }

    private fun checkEntry(entry: Class<out Activity>) {
        val wechat = WeChatManager.getInstance()
        var login: Pair<String?, String?>? = null
        // The login callback stores code and error; an ERR_OK SendAuth response must give the code
        // and a null error.
        wechat.login { code, error -> login = code to error }
        deliver(entry, SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "auth-code-1" })
        assertEquals("auth-code-1" to null, login)

        var share: Pair<Boolean, String?>? = null
        wechat.shareText("hello", 0) { success, error -> share = success to error }
        // A user-cancel response must report failure to the share callback; only the flag is
        // checked, not the error text.
        deliver(entry, SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertEquals(false, share?.first)
    }

    private fun checkPayEntry(payEntry: Class<out Activity>) {
        var pay: Pair<Boolean, String?>? = null
        WeChatManager.getInstance().pay("prepay-1", "partner", "nonce", "1700000000", "sign") { success, error -> pay = success to error }
        deliver(payEntry, PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        assertEquals(true to null, pay)
    }

    @Test
    fun appCallbackActivitiesHandResponsesToWeChatManager() {
        installWeChat()
        checkEntry(EntryActivity::class.java)
        checkPayEntry(PayEntryActivity::class.java)
    }

    @Test
    fun debugCallbackActivitiesHandResponsesToWeChatManager() {
        installWeChat()
        checkEntry(DebugEntryActivity::class.java)
        checkPayEntry(DebugPayEntryActivity::class.java)
    }

    @Test
    fun demoSaysWeChatIsMissingAndDisablesButtons() {
        val demo = Robolectric.buildActivity(WeChatDemoActivity::class.java).setup().get()
        // No WeChat package is installed in this test, so the status reports it missing and all
        // three action buttons are disabled.
        assertEquals("微信未安装，部分功能将无法使用", demo.view<TextView>(R.id.statusTextView).text.toString())
        for (id in listOf(R.id.loginButton, R.id.shareTextButton, R.id.payButton)) {
            assertFalse(demo.view<View>(id).isEnabled)
        }
    }

    @Test
    fun screenInfoListsDeviceMetrics() {
        val info = Robolectric.buildActivity(ScreenInfoActivity::class.java).setup().get()
        // The first child of content is a group whose children are all TextViews, one line of
        // metrics each.
        val lines = (info.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
            .let { layout -> (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text.toString() } }
        val metrics = app.resources.displayMetrics
        // The lines must match the display metrics read here, in pixel size and DPI form.
        assertTrue(lines.contains("像素尺寸: ${metrics.widthPixels} × ${metrics.heightPixels} px"))
        assertTrue(lines.contains("屏幕DPI: ${metrics.densityDpi}"))
    }
}
