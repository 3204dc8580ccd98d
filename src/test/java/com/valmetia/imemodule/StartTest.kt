/*
 * Tests the launcher path for each login state: the splash screen shows, then LoginActivity or
 * SettingsActivity starts depending on whether a stored login exists and is younger than seven
 * days. It also checks that back during the splash starts nothing, and that an undecodable splash
 * image is refused without touching the saved one. Each test writes its preferences through
 * SharedPreferencesUtil first and launches second.
 */
package com.valmetia.imemodule

import android.net.Uri
import android.view.View
import com.valmetia.imemodule.ui.activity.LoginActivity
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.ui.activity.SplashActivity
import com.valmetia.imemodule.utils.SharedPreferencesUtil
import com.valmetia.imemodule.utils.SplashImageManager
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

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

    /** Copies a real image into the app's files, as a picked image would be. */
    private fun imageFile(name: String): java.io.File = java.io.File(app.filesDir, name).apply {
        // The raw drawable's bytes decode as an image, unlike the text written to broken.png
        // below.
        app.resources.openRawResource(R.drawable.default_splash_image).use { input -> outputStream().use { input.copyTo(it) } }
    }

    @Test
    fun backDuringSplashOpensNothing() {
        SharedPreferencesUtil.putString(app, "splash_image_path", imageFile("picked.png").absolutePath)
        val splash = launch()
        (splash as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        assertTrue(splash.isFinishing)
        // Three seconds pass on the test clock after back; peekStarted must still find nothing, so
        // nothing the splash scheduled may start an activity once it is finishing.
        idleFor(Duration.ofSeconds(3))
        assertNull(peekStarted(splash))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun undecodableSplashPickIsRefusedAndKeepsSavedImage() {
        assertTrue(SplashImageManager.saveImage(app, Uri.fromFile(imageFile("picked.png"))))
        val saved = java.io.File(SharedPreferencesUtil.getString(app, "splash_image_path", ""))
        val size = saved.length()
        val broken = java.io.File(app.filesDir, "broken.png").apply { writeText("not an image") }
        assertFalse(SplashImageManager.saveImage(app, Uri.fromFile(broken)))
        assertEquals(size, saved.length())
        assertNotNull(SplashImageManager.loadImage(app))
    }

    private fun storeLogin(ageMillis: Long) {
        SharedPreferencesUtil.putBoolean(app, "is_logged_in", true)
        SharedPreferencesUtil.putString(app, "auth_token", "stored-token")
        SharedPreferencesUtil.putLong(app, "login_timestamp", System.currentTimeMillis() - ageMillis)
    }

    @Test
    fun launcherRequestsSettingsForLoginYoungerThanSevenDays() {
        // Six days is under the seven-day limit, so the stored login is kept and SettingsActivity
        // is requested.
        storeLogin(TimeUnit.DAYS.toMillis(6))
        val splash = launch()
        afterSplash(splash)
        assertEquals(SettingsActivity::class.java.name, nextStarted(splash)?.component?.className)
    }

    @Test
    fun expiredLoginIsClearedAndLoginOpens() {
        // Seven days plus one hour is past the limit: the login flag and token are cleared and
        // LoginActivity is requested.
        storeLogin(TimeUnit.DAYS.toMillis(7) + TimeUnit.HOURS.toMillis(1))
        val splash = launch()
        afterSplash(splash)
        assertEquals(LoginActivity::class.java.name, nextStarted(splash)?.component?.className)
        assertFalse(SharedPreferencesUtil.getBoolean(app, "is_logged_in", false))
        assertEquals("", SharedPreferencesUtil.getString(app, "auth_token", ""))
    }
}
