package com.valmetia.imemodule

import android.view.View
import com.valmetia.imemodule.ui.activity.LoginActivity
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.ui.activity.SplashActivity
import com.valmetia.imemodule.utils.SharedPreferencesUtil
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun launcherOpensLoginForUserNotLoggedIn() {
        val splash = launch()
        assertTrue(splash is SplashActivity)
        assertEquals(View.VISIBLE, splash.view<View>(R.id.splash_image).visibility)
        afterSplash(splash)
        val login = follow(splash, LoginActivity::class.java)
        assertTrue(splash.isFinishing)
        assertTrue(login.view<View>(R.id.login_button).isShown)
    }

    private fun storeLogin(ageMillis: Long) {
        SharedPreferencesUtil.putBoolean(app, "is_logged_in", true)
        SharedPreferencesUtil.putString(app, "auth_token", "stored-token")
        SharedPreferencesUtil.putLong(app, "login_timestamp", System.currentTimeMillis() - ageMillis)
    }

    @Test
    fun launcherRequestsSettingsForLoginYoungerThanSevenDays() {
        storeLogin(TimeUnit.DAYS.toMillis(6))
        val splash = launch()
        afterSplash(splash)
        assertEquals(SettingsActivity::class.java.name, nextStarted(splash)?.component?.className)
    }

    @Test
    fun expiredLoginIsClearedAndLoginOpens() {
        storeLogin(TimeUnit.DAYS.toMillis(7) + TimeUnit.HOURS.toMillis(1))
        val splash = launch()
        afterSplash(splash)
        assertEquals(LoginActivity::class.java.name, nextStarted(splash)?.component?.className)
        assertFalse(SharedPreferencesUtil.getBoolean(app, "is_logged_in", false))
        assertEquals("", SharedPreferencesUtil.getString(app, "auth_token", ""))
    }
}
