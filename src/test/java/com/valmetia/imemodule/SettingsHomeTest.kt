/*
 * Exercises the settings screen reached after a login. It checks the toolbar badge, the bottom-bar
 * layout, the message panel with the backend up and down, and password changes. It also covers
 * logging out, deleting the account, redeeming codes and the drawer's navigation entries. The
 * SHOW_MESSAGE_PANEL and SHOW_REDEEM_DIALOG extras open a fresh SettingsActivity straight to a
 * panel or dialog. Dialogs are read through ShadowDialog's latest dialog, so whichever dialog
 * opened last is the one inspected.
 */
package com.valmetia.imemodule

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.imemodule.ui.activity.LoginActivity
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsHomeTest : AppTest() {

    /**
     * Reads the NavController from the NavHostFragment at nav_host_fragment, so a test can compare
     * the current destination.
     */
    private val SettingsActivity.navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /**
     * The cast throws when the latest dialog is another kind, such as a progress dialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun toolbarShowsLogoAndUnreadCount() {
        val settings = logIn()
        assertNotNull(settings.view<ImageView>(R.id.toolbar_logo).drawable)
        val badge = settings.view<TextView>(R.id.badge_count)
        waitUntil("the badge") { badge.visibility == View.VISIBLE }
        // The badge shows the backend's unread count for demo, which is three on a freshly seeded
        // backend.
        assertEquals("3", badge.text.toString())
    }

    /** Each bottom-bar item's label group starts below its icon, with real text metrics. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bottomBarLabelsStandClearOfIcons() {
        // The first child of bottom_nav is taken as the menu view, which holds one item view per
        // entry, with the icon as its first child and the label group as its second.
        val menu = logIn().view<ViewGroup>(R.id.bottom_nav).getChildAt(0) as ViewGroup
        idle()
        for (i in 0 until menu.childCount) {
            val item = menu.getChildAt(i) as ViewGroup
            val (icon, labels) = item.getChildAt(0) to item.getChildAt(1)
            assertTrue("item $i: icon ends at ${icon.bottom}, label starts at ${labels.top}", icon.bottom <= labels.top)
        }
    }

    @Test
    fun messageDetailComesFromBackendAndIsMarkedRead() {
        val settings = logIn()
        settings.view<View>(R.id.btn_envelope_container).performClick()
        val list = settings.view<RecyclerView>(R.id.rv_messages)
        // A click needs a bound view, so the wait covers both the three items and a holder for
        // position 0.
        waitUntil("the messages") { list.adapter!!.itemCount == 3 && list.findViewHolderForAdapterPosition(0) != null }
        // settle waits until the client has no running or queued calls, so the click starts with
        // no replies still pending.
        settle()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The first row is expected to be message 3 of demo, and opening it marks it read on the
        // backend.
        waitUntil("the read mark") { backend.isRead("demo", 3) }
        waitUntil("the detail") { latestDialog().findViewById<TextView>(R.id.tv_message_content) != null }
        assertEquals("系统维护通知", latestDialog().findViewById<TextView>(R.id.tv_message_title)!!.text.toString())
        assertEquals("本周六凌晨2-4点进行系统维护，期间云服务可能暂时不可用。",
            latestDialog().findViewById<TextView>(R.id.tv_message_content)!!.text.toString())
        // Reading one message lowers the badge from 3 to 2.
        waitUntil("the badge") { settings.view<TextView>(R.id.badge_count).text.toString() == "2" }
    }

    @Test
    fun messagePanelWithBackendDownShowsNoMessages() {
        val settings = logIn()
        // Settling first lets the login's own requests finish against the live backend, so only
        // the panel's load meets the stopped one.
        settle()
        backend.stop()
        settings.view<View>(R.id.btn_envelope_container).performClick()
        val loading = settings.view<View>(R.id.progress_loading)
        waitUntil("the failure") { loading.visibility == View.GONE }
        // Settling again handles the failed call's reply before the empty list and the no-messages
        // text are checked.
        settle()
        assertEquals(0, settings.view<RecyclerView>(R.id.rv_messages).adapter!!.itemCount)
        assertEquals(View.VISIBLE, settings.view<View>(R.id.tv_no_messages).visibility)
    }

    @Test
    fun messagePanelOpensFromExtra() {
        logIn()
        val intent = Intent(app, SettingsActivity::class.java).putExtra("SHOW_MESSAGE_PANEL", true)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // Moving the looper clock 400 ms lets the screen's delayed posts run before the panel's
        // visibility is checked.
        idleFor(java.time.Duration.ofMillis(400))
        assertEquals(View.VISIBLE, settings.view<View>(R.id.sliding_panel).visibility)
    }

    /**
     * Opens the change-password dialog, fills its three fields and taps the positive button;
     * confirm defaults to the new password. The dialog is returned so that callers can check
     * whether it stayed open.
     */
    private fun changePassword(settings: SettingsActivity, current: String, new: String, confirm: String = new): AlertDialog {
        settings.view<View>(R.id.btn_change_password).performClick()
        idle()
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.et_current_password)!!.setText(current)
        dialog.findViewById<EditText>(R.id.et_new_password)!!.setText(new)
        dialog.findViewById<EditText>(R.id.et_confirm_password)!!.setText(confirm)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return dialog
    }

    @Test
    fun changedPasswordLogsIn() {
        val settings = logIn()
        val form = changePassword(settings, "demo123", "newpass1")
        // On success the form closes, and a message dialog takes its place as the latest dialog.
        waitUntil("the change") { !form.isShowing }
        assertEquals("密码已成功修改，请使用新密码登录", latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        val login = logOut(settings)
        login.submit("demo", "newpass1")
        waitUntil("the settings screen") { peekStarted(login) != null }
        follow(login, SettingsActivity::class.java)
    }

    private fun logOut(settings: SettingsActivity): LoginActivity {
        settings.view<View>(R.id.btn_quit_account).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return follow(settings, LoginActivity::class.java)
    }

    @Test
    fun passwordChangeRefusals() {
        val settings = logIn()
        val mismatch = changePassword(settings, "demo123", "newpass1", "newpass2")
        // A mismatch shows as the error on the confirm field and leaves the dialog open, so it is
        // dismissed before the next attempt.
        assertEquals("两次输入的密码不一致", mismatch.findViewById<EditText>(R.id.et_confirm_password)!!.error)
        mismatch.dismiss()
        val wrong = changePassword(settings, "not-my-password", "newpass1")
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "当前密码错误" }
        // A wrong current password is refused by the backend with a toast, and the form stays
        // open.
        assertTrue(wrong.isShowing)
    }

    @Test
    fun logOutReturnsToLogin() {
        val login = logOut(logIn())
        assertFalse(SharedPreferencesUtil.getBoolean(app, "is_logged_in", false))
        // The background's address answers nothing here, so the screen shows its default one.
        val background = login.view<ImageView>(R.id.background_image)
        waitUntil("the default background") { background.drawable != null }
    }

    @Test
    fun deletedAccountCannotLogIn() {
        val settings = logIn()
        settings.view<View>(R.id.btn_delete_account).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Until the reply comes, the latest dialog is the ProgressDialog, no AlertDialog.
        waitUntil("the confirmation") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == "我知道了"
        }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val login = follow(settings, LoginActivity::class.java)
        login.submit("demo", "demo123")
        val error = login.view<TextView>(R.id.error_message)
        waitUntil("the refusal") { error.visibility == View.VISIBLE }
        // The deleted account no longer exists on the backend, so its old credentials are refused
        // as an unknown user.
        assertEquals("用户不存在", error.text.toString())
    }

    /**
     * Opens a new SettingsActivity straight to the redeem dialog through its extra, enters the
     * code, taps the positive button and returns the dialog's result text.
     */
    private fun redeem(code: String): TextView {
        val intent = Intent(app, SettingsActivity::class.java).putExtra("SHOW_REDEEM_DIALOG", true)
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.et_redeem_code)!!.setText(code)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return dialog.findViewById(R.id.tv_redeem_result)!!
    }

    @Test
    fun redeemCodeWorksOnce() {
        logIn()
        val refreshes = mutableListOf<Intent>()
        // Counts the app's ACTION_REFRESH_STORE broadcasts; RECEIVER_NOT_EXPORTED limits the
        // receiver to broadcasts from this app.
        app.registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: Intent) { refreshes += intent }
        }, android.content.IntentFilter(SettingsActivity.ACTION_REFRESH_STORE), android.content.Context.RECEIVER_NOT_EXPORTED)
        redeem("ANIMAL-2026")
        waitUntil("the redemption") { ShadowToast.getTextOfLatestToast() == "兑换成功" }
        assertTrue(backend.owns("demo", "skin2"))
        assertEquals(1, refreshes.size)

        val result = redeem("ANIMAL-2026")
        waitUntil("the refusal") { result.visibility == View.VISIBLE }
        assertEquals("兑换码已被使用", result.text.toString())
        // The same code a second time is refused in the dialog and sends no further refresh, so
        // the count stays at one.
        assertEquals(1, refreshes.size)
    }

    @Test
    fun emptyRedeemCodeIsNotSent() {
        logIn()
        // A code of only spaces counts as empty: the prompt shows and the dialog stays open.
        val result = redeem("   ")
        assertEquals("请输入兑换码", result.text.toString())
        assertTrue(latestDialog().isShowing)
    }

    @Test
    fun drawerEntriesOpenTheirScreens() {
        val settings = logIn()
        // Each drawer button is paired with the destination it must reach; every step checks both
        // the current destination and that the shown fragment's view is on screen.
        for ((button, destination) in listOf(
            R.id.btn_input_settings to R.id.inputSettingsFragment,
            R.id.btn_keyboard_feedback to R.id.keyboardFeedbackFragment,
            R.id.btn_keyboard_settings to R.id.keyboardSettingFragment,
            R.id.btn_clipboard_settings to R.id.clipboardSettingsFragment,
            R.id.btn_about to R.id.aboutFragment,
            R.id.btn_feedback to R.id.feedbackFragment
        )) {
            settings.view<View>(button).performClick()
            idle()
            assertEquals(destination, settings.navController.currentDestination?.id)
            assertTrue(settings.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
                .childFragmentManager.primaryNavigationFragment!!.requireView().isShown)
        }
        // The website entry leaves the app through an ACTION_VIEW intent and does not navigate
        // inside it.
        settings.view<View>(R.id.btn_official_website).performClick()
        val site = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("http://www.official-site.example/", site.dataString)
    }
}
