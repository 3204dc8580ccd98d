/*
 * Robolectric tests that log in, open SettingsActivity's pages through its NavController and check
 * page titles, stored preference values, feedback delivery, page recreation, the About entries,
 * logout and the launcher-hiding switch. Each entry helper assigns settings, and the
 * navController, page and preferences getters read it on every access, so one of those helpers
 * must run before any getter. Every click helper calls idle() after clicking, and the next view
 * lookup relies on that order.
 */
package com.valmetia.imemodule

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.TwoStatePreference
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.valmetia.imemodule.ui.activity.LoginActivity
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.ui.activity.SplashActivity
import com.valmetia.imemodule.utils.SharedPreferencesUtil
import com.valmetia.stubs.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsScreensTest : AppTest() {

    /**
     * Every getter below dereferences this lateinit field, so reading any of them before it is set
     * throws.
     */
    private lateinit var settings: SettingsActivity

    private val navController: NavController
        get() = (settings.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /**
     * Resolved afresh on each read, so it names the current destination; a reference held across
     * navigation, like form below, keeps the old page. The !! calls throw while no destination is
     * primary.
     */
    private val page: Fragment
        get() = settings.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    private val preferences: PreferenceFragmentCompat
        get() = page.childFragmentManager.findFragmentById(R.id.preference_container) as PreferenceFragmentCompat

    /** From the app's start, logs in and opens the settings grid. */
    private fun openGrid(): RecyclerView {
        settings = logIn()
        navController.navigate(R.id.nav_settings)
        idle()
        // The grid page's root view is itself the RecyclerView, so this cast holds only while
        // nav_settings is shown.
        return page.requireView() as RecyclerView
    }

    private fun tap(grid: RecyclerView, position: Int) {
        // The view holder is null for positions not laid out, so only positions already on screen
        // can be tapped this way.
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun back() {
        page.requireView().findViewById<View>(R.id.btn_back).performClick()
        idle()
    }

    @Test
    fun gridEntriesOpenTheirScreens() {
        val grid = openGrid()
        // Six items but five titles: positions 0 to 4 open pages with a back title, while position
        // 5 opens the logout dialog tested in quitAccountEntryReturnsToLogin.
        assertEquals(6, grid.adapter!!.itemCount)
        val titles = listOf("输入设置", "键盘反馈", "键盘设置", "剪贴板设置", "关于")
        titles.forEachIndexed { position, title ->
            tap(grid, position)
            assertEquals(title, page.requireView().findViewById<TextView>(R.id.tv_back_title).text.toString())
            back()
            assertEquals(R.id.nav_settings, navController.currentDestination?.id)
        }
    }

    @Test
    fun changedPreferencesAreKept() {
        val grid = openGrid()
        // Each pair is a grid position and the key of a switch on that page; every switch must
        // start unchecked.
        for ((position, key) in listOf(2 to "keyboard_font_bold", 3 to "clipboard_layout_compact_mode", 0 to "setting_jian_fan")) {
            tap(grid, position)
            val switch = preferences.findPreference<TwoStatePreference>(key)!!
            assertFalse(switch.isChecked)
            switch.performClick()
            back()
            // Reopening the page builds a new preference fragment, so the checked state here must
            // come from stored preferences.
            tap(grid, position)
            assertTrue(preferences.findPreference<TwoStatePreference>(key)!!.isChecked)
            back()
        }
        tap(grid, 1)
        // Setting value in code still persists through SeekBarPreference, so 40 must read back
        // after reopening position 1.
        preferences.findPreference<SeekBarPreference>("button_sound_volume")!!.value = 40
        back()
        tap(grid, 1)
        assertEquals(40, preferences.findPreference<SeekBarPreference>("button_sound_volume")!!.value)
    }

    private fun openFeedback() {
        settings = logIn()
        navController.navigate(R.id.feedbackFragment)
        idle()
    }

    private fun sendFeedback(text: String) {
        page.requireView().findViewById<TextInputEditText>(R.id.et_feedback_content).setText(text)
        page.requireView().findViewById<View>(R.id.btn_submit_feedback).performClick()
    }

    @Test
    fun feedbackReachesBackendAndEmptyIsRefused() {
        openFeedback()
        // Whitespace counts as empty: the feedback_empty toast appears, and the later one-element
        // list shows nothing was sent for it.
        sendFeedback("  ")
        assertEquals(app.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast())
        sendFeedback("候选词顺序希望可以自定义")
        waitUntil("the feedback") { backend.feedback().isNotEmpty() }
        assertEquals(listOf(BackendStandIn.Feedback("demo", "候选词顺序希望可以自定义")), backend.feedback())
        waitUntil("the thanks") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.feedback_success) }
    }

    /** The reply comes after the page is closed: it still thanks the user and nothing crashes. */
    @Test
    fun feedbackClosedWhileSendingStillArrives() {
        openFeedback()
        sendFeedback("希望增加双拼方案")
        val form = page
        form.requireView().findViewById<View>(R.id.btn_close).performClick()
        // The page is gone at once, before any reply can be handled.
        assertFalse(form.isAdded)
        waitUntil("the feedback") { backend.feedback().isNotEmpty() }
        settle()
        // Closing leads to nav_home, and the success toast must still appear though its page is no
        // longer added.
        assertEquals(R.id.nav_home, navController.currentDestination?.id)
        assertEquals(app.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast())
    }

    /** Rotation or a process restore re-creates the page's preference list through the fragment
     *  manager, which needs a constructor without arguments. */
    @Test
    fun preferencePagesSurviveRecreation() {
        logIn()
        for (destination in listOf(R.id.clipboardSettingsFragment, R.id.keyboardSettingFragment, R.id.inputSettingsFragment)) {
            val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
            settings = controller.get()
            navController.navigate(destination)
            idle()
            // recreate() replaces the activity, so settings is reassigned; otherwise the getters
            // would read the destroyed instance.
            controller.recreate()
            settings = controller.get()
            idle()
            assertEquals(destination, navController.currentDestination?.id)
            assertTrue(preferences.preferenceScreen.preferenceCount > 0)
        }
    }

    @Test
    fun aboutShowsCopyrightAndFilingOpensBrowser() {
        val grid = openGrid()
        tap(grid, 4)
        val copyright = preferences.preferenceScreen.getPreference(0) as androidx.preference.PreferenceGroup
        assertEquals(app.getString(R.string.copyright), copyright.title)
        val filing = copyright.getPreference(1)
        assertEquals("ICP备00000000号", filing.summary)
        filing.performClick()
        // Robolectric records the started intent instead of opening a browser, and
        // nextStartedActivity returns it.
        val browser = org.robolectric.Shadows.shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://beian.miit.gov.cn/", browser.dataString)
    }

    @Test
    fun quitAccountEntryReturnsToLogin() {
        val grid = openGrid()
        tap(grid, 5)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        follow(settings, LoginActivity::class.java)
        // Reading with default true means the check passes only if false was stored, not if the
        // key is simply missing.
        assertFalse(SharedPreferencesUtil.getBoolean(app, "is_logged_in", true))
    }

    @Test
    fun handwritingAndVoicePagesOpen() {
        openGrid()
        // These pages are reached by navigation actions from the grid fragment, not by grid
        // positions 0 to 5.
        navController.navigate(R.id.action_settingsFragment_to_handwritingSettingsFragment)
        idle()
        assertEquals("手写设置", page.requireView().findViewById<TextView>(R.id.tv_back_title).text.toString())
        assertTrue(preferences.findPreference<SeekBarPreference>("paint_thickness") != null)
        back()
        navController.navigate(R.id.action_settingsFragment_to_voiceSettingsFragment)
        idle()
        assertEquals("语音设置", page.requireView().findViewById<TextView>(R.id.tv_back_title).text.toString())
    }

    @Test
    fun hidingTheIconDisablesTheLauncher() {
        openGrid()
        navController.navigate(R.id.action_settingsFragment_to_otherSettingsFragment)
        idle()
        val launcher = ComponentName(app, SplashActivity::class.java)
        // Each click must change the SplashActivity component's state at once, with no idle()
        // between: first to DISABLED, then explicitly to ENABLED rather than DEFAULT.
        val hide = preferences.findPreference<TwoStatePreference>("ime_hide_icon")!!
        hide.performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(launcher))
        hide.performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(launcher))
    }
}
