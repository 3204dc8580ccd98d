/*
 * Tests the first-run setup wizard: SettingsActivity starts SetupActivity only on its first
 * creation in the test process, and the wizard sends the user to the system input method settings,
 * then moves through its pages once this input method is enabled and selected. Enabling is
 * simulated through Robolectric's InputMethodManager shadow and the secure DEFAULT_INPUT_METHOD
 * setting.
 */
package com.valmetia.imemodule

import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.viewpager2.widget.ViewPager2
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.ui.setup.SetupActivity
import com.valmetia.imemodule.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SetupTest : AppTest() {

    @Test
    fun settingsOffersWizardOncePerAppStart() {
        SharedPreferencesUtil.putBoolean(app, "is_logged_in", true)
        val first = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Only the first SettingsActivity starts the wizard; the second, built right after, starts
        // nothing.
        assertEquals(SetupActivity::class.java.name, shadowOf(first).nextStartedActivity?.component?.className)
        val second = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test
    fun wizardEnablesThenSelectsTheInputMethod() {
        val wizard = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val pager = wizard.view<ViewPager2>(R.id.viewpager)
        assertEquals(0, pager.currentItem)
        wizard.view<View>(R.id.action_button).performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(wizard).nextStartedActivity.action)

        // The user enables and selects this input method in the system settings.
        val imm = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(InputMethodInfo(app.packageName, "Ime", "Ime", null)))
        // The stored default is this package plus the Ime class, after which shouldShowUp must
        // report false.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "${app.packageName}/.Ime")
        assertFalse(SetupActivity.shouldShowUp())

        wizard.view<View>(R.id.next_button).performClick()
        idle()
        // With the method enabled and selected, next moves to page 1, and next on page 1 finishes
        // the wizard.
        assertEquals(1, pager.currentItem)
        wizard.view<View>(R.id.next_button).performClick()
        assertTrue(wizard.isFinishing)
    }
}
