package com.valmetia.imemodule

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.ui.activity.LoginActivity
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.ui.setup.SetupActivity
import com.valmetia.stubs.BackendStandIn
import java.net.URI
import java.time.Duration
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs each test against a freshly seeded backend stand-in on the port the build chose
 * (the imemodule.backend setting), and drives activities the way Android would start them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected lateinit var backend: BackendStandIn

    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = BackendStandIn.start(URI(System.getProperty("imemodule.backend")).port)
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Runs the main looper until [done] holds, while the stand-in answers on other threads; the
     *  clock moves as the time passes, as on a device, so delayed posts run, and in their order. */
    fun waitUntil(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
            idleFor(Duration.ofMillis(10))
        }
    }

    /** Lets the screen's delayed posts run, as the moments before a user's tap would, and waits
     *  until every request that the app's client has sent is answered and its reply handled. */
    fun settle() {
        idleFor(Duration.ofSeconds(1))
        val client = RetrofitClient::class.java.getDeclaredField("okHttpClient\$delegate")
            .apply { isAccessible = true }.get(null) as Lazy<*>
        val dispatcher = (client.value as OkHttpClient).dispatcher
        // The client hands a reply to the main looper before it counts the call as finished.
        waitUntil("the replies") { dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0 }
        idleFor(Duration.ofMillis(100))
    }

    /** The next activity started, as its intent, leaving it to be taken; the setup wizard, which
     *  SettingsActivity offers once per app start, is dropped. */
    fun peekStarted(from: Activity): Intent? {
        while (true) {
            val intent = shadowOf(from).peekNextStartedActivity() ?: return null
            if (intent.component?.className != SetupActivity::class.java.name) return intent
            shadowOf(from).nextStartedActivity
        }
    }

    /** The next activity started, as its intent. */
    fun nextStarted(from: Activity): Intent? = peekStarted(from)?.also { shadowOf(from).nextStartedActivity }

    /** Starts what [from] started next, checking it is a [type]. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = nextStarted(from) ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    fun launch(): Activity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo.name
        intent.setClassName(app, name)
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
    }

    /** Lets the splash's 2 s pass and waits until it has started its next screen: it moves on only
     *  once its image has also loaded or failed, which Glide reports from another thread, or once
     *  the image's own 5 s timeout has run out, which the clock that waitUntil moves reaches. */
    fun afterSplash(splash: Activity) {
        idleFor(Duration.ofSeconds(3))
        waitUntil("the splash's next screen") { peekStarted(splash) != null }
    }

    /** From the app's start: the splash opens the login screen. */
    fun openLogin(): LoginActivity {
        val splash = launch()
        afterSplash(splash)
        return follow(splash, LoginActivity::class.java)
    }

    fun <T : View> Activity.view(id: Int): T = findViewById(id)

    /** Fills the login form, ticks the agreement and taps the button. */
    fun LoginActivity.submit(username: String, password: String, agree: Boolean = true) {
        view<EditText>(R.id.username_input).setText(username)
        view<EditText>(R.id.password_input).setText(password)
        view<CheckBox>(R.id.agreement_checkbox).isChecked = agree
        view<View>(R.id.login_button).performClick()
    }

    /** From the app's start, logs in through the login screen and opens the settings screen. */
    fun logIn(username: String = "demo", password: String = "demo123"): SettingsActivity {
        val login = openLogin()
        login.submit(username, password)
        waitUntil("the settings screen") { peekStarted(login) != null }
        return follow(login, SettingsActivity::class.java)
    }
}
