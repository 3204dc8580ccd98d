/*
 * Drives the login and register screens end to end against the test backend. It covers
 * registration followed by login, refused passwords shown in the error text, and form checks that
 * open nothing. It also covers the agreement link and a username that is already taken. Form
 * checks are asserted through the latest toast, and backend outcomes by waiting on the looper
 * until the screen reacts.
 */
package com.valmetia.imemodule

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valmetia.imemodule.ui.activity.LoginActivity
import com.valmetia.imemodule.ui.activity.RegisterActivity
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.ui.activity.WebViewActivity
import com.valmetia.imemodule.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginRegisterTest : AppTest() {

    /**
     * confirm defaults to password, so most calls test only the other checks.
     */
    private fun RegisterActivity.submit(username: String, password: String, confirm: String = password) {
        view<EditText>(R.id.username_input).setText(username)
        view<EditText>(R.id.password_input).setText(password)
        view<EditText>(R.id.confirm_password_input).setText(confirm)
        view<View>(R.id.register_button).performClick()
    }

    private fun openRegister(): RegisterActivity {
        val login = openLogin()
        login.view<View>(R.id.register_text).performClick()
        return follow(login, RegisterActivity::class.java)
    }

    @Test
    fun registeredUserLogsInWithSamePassword() {
        val register = openRegister()
        register.submit("newuser_1", "secret99")
        // Registration ends by finishing this screen and starting login, and the login form
        // arrives with the username already filled in.
        waitUntil("back to login") { register.isFinishing }
        val login = follow(register, LoginActivity::class.java)
        assertEquals("newuser_1", login.view<EditText>(R.id.username_input).text.toString())

        login.submit("newuser_1", "secret99")
        waitUntil("login") { peekStarted(login) != null }
        follow(login, SettingsActivity::class.java)
        // A successful login stores the flag, the username and a token in the default preferences;
        // the length check only shows that a non-trivial token was saved.
        assertTrue(SharedPreferencesUtil.getBoolean(app, "is_logged_in", false))
        assertEquals("newuser_1", SharedPreferencesUtil.getString(app, "username", ""))
        assertTrue(SharedPreferencesUtil.getString(app, "auth_token", "").length > 20)
    }

    @Test
    fun wrongPasswordIsRefusedAndShown() {
        val login = openLogin()
        login.submit("demo", "wrong-password")
        val error = login.view<TextView>(R.id.error_message)
        waitUntil("the error") { error.visibility == View.VISIBLE }
        assertEquals("用户名或密码错误", error.text.toString())
        // A refused login starts no activity and leaves is_logged_in unset.
        assertNull(nextStarted(login))
        assertTrue(!SharedPreferencesUtil.getBoolean(app, "is_logged_in", false))
    }

    /** A backend whose login replies use 0/1 for booleans, which the login model cannot read, so
     *  the screen falls back to the raw reply. */
    @Test
    fun rawFallbackRefusesFailedLogin() {
        val login = openLogin()
        backend.stop()
        val server = com.sun.net.httpserver.HttpServer.create(
            java.net.InetSocketAddress("127.0.0.1", java.net.URI(System.getProperty("imemodule.backend")).port), 0)
        server.createContext("/api/auth/login") { exchange ->
            val body = """{"success":0,"code":401,"message":"用户名或密码错误"}""".toByteArray()
            // The status is 200 and the refusal is only in the body, so the failure must be read
            // from the content, not the HTTP code.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            login.submit("demo", "wrong-password")
            val error = login.view<TextView>(R.id.error_message)
            waitUntil("the error") { error.visibility == View.VISIBLE }
            assertEquals("用户名或密码错误", error.text.toString())
            assertNull(nextStarted(login))
            assertFalse(SharedPreferencesUtil.getBoolean(app, "is_logged_in", false))
        } finally {
            // Stopping in finally frees the port for the next test's backend, even when an
            // assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun loginChecksOpenNothing() {
        val login = openLogin()
        // Each row holds the username, the password, whether the agreement is ticked and the
        // expected toast; no row may start an activity.
        for ((user, password, agree, message) in listOf(
            Quad("", "demo123", true, R.string.login_error_empty_username),
            Quad("demo", "", true, R.string.login_error_empty_password),
            Quad("demo", "demo123", false, R.string.agreement_checkbox_error)
        )) {
            login.submit(user, password, agree)
            idle()
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
            assertNull(nextStarted(login))
        }
    }

    @Test
    fun agreementLinkOpensWebPage() {
        val login = openLogin()
        val text = login.view<TextView>(R.id.agreement_text)
        // The first ClickableSpan of the agreement text is clicked by calling onClick with the
        // TextView, as a tap on the link would.
        val spans = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        spans.first().onClick(text)
        val page = follow(login, WebViewActivity::class.java)
        assertEquals(app.getString(R.string.user_agreement), page.title)
        assertEquals("http://www.app-site.example/agreement", shadowOf(page.view<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun registerChecksAndTakenName() {
        val register = openRegister()
        // The rows cover, in order, an empty username, a two-letter username, an empty password, a
        // five-character password and a mismatched confirmation, and each row expects its own
        // message.
        for ((user, password, confirm, message) in listOf(
            Quad("", "secret99", "secret99", R.string.register_error_empty_username),
            Quad("ab", "secret99", "secret99", R.string.register_error_username_format),
            Quad("newuser_2", "", "", R.string.register_error_empty_password),
            Quad("newuser_2", "12345", "12345", R.string.register_error_password_too_short),
            Quad("newuser_2", "secret99", "secret98", R.string.register_error_password_mismatch)
        )) {
            register.submit(user, password, confirm)
            idle()
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // alice passes every form check, so the refusal for a taken name has to come back from the
        // backend.
        register.submit("alice", "secret99")
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.register_error_username_exists) }
        assertNull(nextStarted(register))
    }

    /**
     * Holds four values so that the check tables can be destructured in their for loops.
     */
    private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)
}
