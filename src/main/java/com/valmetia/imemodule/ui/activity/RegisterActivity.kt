/*
 * A registration screen. The button trims the three fields, validates them locally, and only then
 * sends a register request. While the request runs, the progress bar shows and the button is
 * disabled, so a second tap starts nothing. On success it opens LoginActivity with the username
 * prefilled and finishes. A 409 shows the name-taken message; other failures show the server
 * message or a generic text with the HTTP code.
 */
package com.valmetia.imemodule.ui.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.valmetia.imemodule.R
import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.network.model.RegisterRequest
import com.valmetia.imemodule.network.model.RegisterResponse
import com.valmetia.imemodule.utils.LoginBackgroundManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : AppCompatActivity() {

    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var confirmPasswordInput: EditText
    private lateinit var registerButton: Button
    private lateinit var loginText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var backgroundImage: ImageView

    private val TAG = "RegisterActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        // 强制使用浅色模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // setDefaultNightMode is set before super.onCreate and is app-wide, so other activities
        // also run in light mode afterwards.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // 初始化视图
        usernameInput = findViewById(R.id.username_input)
        passwordInput = findViewById(R.id.password_input)
        confirmPasswordInput = findViewById(R.id.confirm_password_input)
        registerButton = findViewById(R.id.register_button)
        loginText = findViewById(R.id.login_text)
        progressBar = findViewById(R.id.progress_bar)
        backgroundImage = findViewById(R.id.background_image)

        LoginBackgroundManager.loadBackground(this, backgroundImage, false, R.drawable.default_register_background)

        registerButton.setOnClickListener {
            // Passwords are trimmed too, so leading and trailing spaces are dropped before the
            // length and match checks.
            val username = usernameInput.text.toString().trim()
            val password = passwordInput.text.toString().trim()
            val confirmPassword = confirmPasswordInput.text.toString().trim()

            if (validateInput(username, password, confirmPassword)) {
                performRegister(username, password)
            }
        }

        // 已有账号，返回登录页面
        loginText.setOnClickListener { finish() }
    }

    /**
     * 验证输入：用户名为 4 到 20 位字母、数字或下划线，密码至少 6 位且两次一致
     */
    private fun validateInput(username: String, password: String, confirmPassword: String): Boolean {
        // Checks run in this order, and the first failing one picks the message. For example, "ab"
        // fails the format check, and "abcd" with "12345" fails as too short.
        val error = when {
            username.isEmpty() -> R.string.register_error_empty_username
            !USERNAME_PATTERN.matches(username) -> R.string.register_error_username_format
            password.isEmpty() -> R.string.register_error_empty_password
            password.length < 6 -> R.string.register_error_password_too_short
            password != confirmPassword -> R.string.register_error_password_mismatch
            else -> return true
        }
        Toast.makeText(this, getString(error), Toast.LENGTH_SHORT).show()
        return false
    }

    /**
     * 执行注册，成功后回到登录页面并预填用户名
     */
    private fun performRegister(username: String, password: String) {
        showLoading(true)

        // Retrofit delivers this callback on the main thread, so views are updated directly from
        // it.
        RetrofitClient.apiService.register(RegisterRequest(username, password)).enqueue(object : Callback<RegisterResponse> {
            override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                showLoading(false)
                val registerResponse = response.body()
                // Requires both a 2xx status and success == true in the body. A 2xx reply with
                // success false or no body goes to the branches below.
                if (response.isSuccessful && registerResponse?.success == true) {
                    Log.d(TAG, "注册成功: $username")
                    val intent = Intent(this@RegisterActivity, LoginActivity::class.java)
                    intent.putExtra("prefill_username", username)
                    // Closes every activity above an existing LoginActivity in the task, so the
                    // login screen is not stacked twice.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                } else if (response.code() == 409) {
                    Toast.makeText(this@RegisterActivity, getString(R.string.register_error_username_exists), Toast.LENGTH_SHORT).show()
                } else {
                    // For a non-2xx reply, body() is null, so a server message appears only on a
                    // 2xx reply without success. Otherwise the generic text gets the code
                    // appended, for example "(500)".
                    val errorMsg = registerResponse?.message ?: getString(R.string.register_failed) + "(${response.code()})"
                    Log.e(TAG, "注册失败: $errorMsg")
                    Toast.makeText(this@RegisterActivity, errorMsg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                showLoading(false)
                Log.e(TAG, "注册网络请求失败", t)
                // A throwable with no message appends the text "null".
                Toast.makeText(this@RegisterActivity, getString(R.string.register_network_error) + ": ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showLoading(show: Boolean) {
        // Disabling the button together with showing the spinner blocks repeat submits while a
        // request is pending.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        registerButton.isEnabled = !show
    }

    companion object {
        /**
         * Anchored to the whole string: 4 to 20 ASCII letters, digits or underscores. "user-1" and
         * 21-character names fail.
         */
        private val USERNAME_PATTERN = Regex("^[A-Za-z0-9_]{4,20}$")
    }
}
