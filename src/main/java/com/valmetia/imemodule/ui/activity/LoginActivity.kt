/*
 * Runs the login screen. It checks the typed fields and the agreement checkbox, sends the
 * credentials through RetrofitClient, and on success stores the session with SharedPreferencesUtil
 * and opens SettingsActivity. A typed login call is tried first. Only when that call reaches
 * onFailure (a network error or a body that cannot be converted) is a second call made that reads
 * the raw body and scans it with two regexes. Both paths share showLoading, showErrorMessage and
 * saveLoginState, and the loading state set at the start is cleared only by the callback that ends
 * the attempt. The screen also builds the clickable agreement links and loads its background
 * image.
 */
package com.valmetia.imemodule.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.valmetia.imemodule.R
import com.valmetia.imemodule.manager.SkinUsageManager
import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.network.model.LoginRequest
import com.valmetia.imemodule.network.model.LoginResponse
import com.valmetia.imemodule.utils.LoginBackgroundManager
import com.valmetia.imemodule.utils.SharedPreferencesUtil

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit runs these callbacks on the Android main thread, so they can update the views directly.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var registerText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var backgroundImage: ImageView
    private lateinit var errorMessageText: TextView
    private lateinit var agreementCheckbox: CheckBox
    private lateinit var agreementText: TextView

    /**
     * Log tag used by every log call in this activity.
     */
    private val TAG = "LoginActivity"
    // 备用方法的原始响应：与正常登录相同，success或status为真（含1）或code为200才算成功
    private val RAW_SUCCESS = Regex("\"(success|status)\"\\s*:\\s*(true|1)\\b|\"code\"\\s*:\\s*200\\b")
    /**
     * Captures the first quoted value after a "token" key, so group 1 holds the bare token without
     * quotes; when there is no match, the raw path saves the login without a token.
     */
    private val RAW_TOKEN = Regex("\"token\"\\s*:\\s*\"([^\"]+)\"")
    private val userAgreementUrl = "http://www.app-site.example/agreement"
    private val privacyPolicyUrl = "http://www.app-site.example/privacy"

    /**
     * Wires the views and click handlers; every lateinit view field must be assigned here before
     * any handler or helper touches it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 强制使用浅色模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        
        // setDefaultNightMode is called before super.onCreate so that this activity is created in
        // the forced light mode rather than being recreated afterwards.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // 初始化视图
        usernameInput = findViewById(R.id.username_input)
        passwordInput = findViewById(R.id.password_input)
        loginButton = findViewById(R.id.login_button)
        registerText = findViewById(R.id.register_text)
        progressBar = findViewById(R.id.progress_bar)
        backgroundImage = findViewById(R.id.background_image)
        errorMessageText = findViewById(R.id.error_message)
        agreementCheckbox = findViewById(R.id.agreement_checkbox)
        agreementText = findViewById(R.id.agreement_text)
        
        // Needs backgroundImage to be assigned first, which is why it comes after the findViewById
        // block.
        loadBackgroundImage()

        // 初始化协议文本
        setupAgreementText()
        
        // 检查是否有预填充的用户名（从注册页面跳转过来）
        val prefillUsername = intent.getStringExtra("prefill_username")
        // A non-empty extra fills the username and shows the register-success toast. A null or
        // empty extra clears both fields instead, so the screen always opens with an empty
        // password.
        if (!prefillUsername.isNullOrEmpty()) {
            usernameInput.setText(prefillUsername)
            passwordInput.requestFocus() // 将焦点移到密码输入框
            // 显示注册成功提示
            Toast.makeText(this, getString(R.string.register_success_please_login), Toast.LENGTH_SHORT).show()
        } else {
            // 清空输入框
            usernameInput.setText("")
            passwordInput.setText("")
        }
        
        // 设置登录按钮点击事件
        loginButton.setOnClickListener {
            // Both values are trimmed, so input made only of spaces counts as empty in
            // validateInput and passwords lose any leading or trailing spaces.
            val username = usernameInput.text.toString().trim()
            val password = passwordInput.text.toString().trim()
            
            // 隐藏之前的错误消息
            hideErrorMessage()
            
            // performLogin starts only when all three checks pass, so a request is never sent
            // while the agreement is unchecked.
            if (validateInput(username, password)) {
                performLogin(username, password)
            }
        }
        
        // 设置注册文本点击事件
        registerText.setOnClickListener {
            // Login stays on the back stack, so returning from registration lands back here.
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
            // 不关闭登录页面，让用户可以返回
        }
    }

    /**
     * Builds one string from the prefix, the agreement title, a separator and the privacy title,
     * then makes the two titles clickable. For example, with a 7-character prefix and a
     * 4-character agreement title, the first span covers 7 to 11, the separator sits at 11 and the
     * privacy span starts at 12.
     */
    private fun setupAgreementText() {
        // 1. 将所有文本合并到一个字符串中
        val fullText = getString(R.string.agreement_checkbox) + getString(R.string.user_agreement) + "、" + getString(R.string.privacy_policy_text)
        val spannableString = SpannableString(fullText)

        // 2. 创建用户协议的 ClickableSpan
        val userAgreementClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openWebPage(userAgreementUrl)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.BLUE
                ds.isUnderlineText = true
            }
        }

        // 3. 创建隐私政策的 ClickableSpan
        val privacyPolicyClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openWebPage(privacyPolicyUrl)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.BLUE
                ds.isUnderlineText = true
            }
        }

        // 4. 计算"用户协议"和"隐私政策"在完整文本中的起始和结束位置
        val userAgreementStartIndex = fullText.indexOf(getString(R.string.user_agreement))
        val userAgreementEndIndex = userAgreementStartIndex + getString(R.string.user_agreement).length
        
        val privacyPolicyStartIndex = fullText.indexOf(getString(R.string.privacy_policy_text))
        val privacyPolicyEndIndex = privacyPolicyStartIndex + getString(R.string.privacy_policy_text).length

        // 5. 应用Span
        spannableString.setSpan(userAgreementClickableSpan, userAgreementStartIndex, userAgreementEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(privacyPolicyClickableSpan, privacyPolicyStartIndex, privacyPolicyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 6. 设置最终的 SpannableString 给 TextView
        agreementText.text = spannableString
        // LinkMovementMethod is what sends taps on the spans to their onClick; without it the
        // links draw but do nothing.
        agreementText.movementMethod = LinkMovementMethod.getInstance()
    }


    /**
     * 打开协议网页
     */
    private fun openWebPage(url: String) {
        // WebViewActivity reads the page address from the "extra_url" extra and its title from
        // "extra_title".
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("extra_url", url)
        
        // 根据链接内容设置标题
        val title = when {
            // The title is picked from a substring of the URL. "agreement" is tested first, so a
            // URL containing both words gets the agreement title, and one containing neither gets
            // an empty title.
            url.contains("agreement") -> getString(R.string.user_agreement)
            url.contains("privacy") -> getString(R.string.privacy_policy_text)
            else -> ""
        }
        intent.putExtra("extra_title", title)
        
        startActivity(intent)
    }

    /**
     * 加载背景图片 - 使用统一的背景加载管理器
     */
    private fun loadBackgroundImage() {
        // The true flag and the default drawable are passed to LoginBackgroundManager. The
        // callback only logs the outcome, so a failed load does not stop the login flow.
        LoginBackgroundManager.loadBackground(
            this,
            backgroundImage,
            true,
            R.drawable.default_login_background
        ) { success ->
            if (success) {
                Log.d(TAG, "登录背景图片加载成功")
            } else {
                Log.e(TAG, "登录背景图片加载失败")
            }
        }
    }



    /**
     * 验证输入
     */
    private fun validateInput(username: String, password: String): Boolean {
        // Checks run in this order, and only the first failing check shows its toast before the
        // method returns false.
        if (username.isEmpty()) {
            Toast.makeText(this, getString(R.string.login_error_empty_username), Toast.LENGTH_SHORT).show()
            return false
        }
        
        if (password.isEmpty()) {
            Toast.makeText(this, getString(R.string.login_error_empty_password), Toast.LENGTH_SHORT).show()
            return false
        }

        if (!agreementCheckbox.isChecked) {
            Toast.makeText(this, getString(R.string.agreement_checkbox_error), Toast.LENGTH_SHORT).show()
            return false
        }
        
        return true
    }

    /**
     * 执行登录
     */
    private fun performLogin(username: String, password: String) {
        // Disables input before the request so a second tap cannot start a parallel login. The
        // matching showLoading(false) is in whichever callback ends the attempt.
        showLoading(true)
        
        val request = LoginRequest(username, password)
        
        RetrofitClient.apiService.login(request).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                showLoading(false)
                
                // isSuccessful covers HTTP 2xx only. A 2xx body can still report a business
                // failure, which is decided by the three success markers below.
                if (response.isSuccessful) {
                    val loginResponse = response.body()
                    // 不记录令牌，只记录状态信息
                    Log.d(TAG, "Response body: code=${loginResponse?.code}, message=${loginResponse?.message}")
                    
                    // 增加对不同成功标识的判断，确保兼容性
                    val isSuccess = loginResponse?.success == true || 
                                   loginResponse?.status == true ||
                                   (loginResponse?.code == 200 && loginResponse != null)
                    
                    // Any one of success true, status true, or code 200 with a non-null body
                    // counts as a login. A null body fails all three and drops into the failure
                    // message path.
                    if (isSuccess) {
                        // 登录成功
                        Toast.makeText(this@LoginActivity, getString(R.string.login_success), Toast.LENGTH_SHORT).show()
                        
                        Log.d(TAG, "登录成功，保存状态")
                        saveLoginState(username, loginResponse?.token)
                        
                        // 登录成功后预加载换肤统计数据
                        Log.d(TAG, "开始加载皮肤使用统计数据")
                        // The preload is started but not awaited. navigateToMainActivity runs
                        // straight after, so its callback may fire after this activity has
                        // finished.
                        SkinUsageManager.preloadSkinUsageCounts(this@LoginActivity) { success ->
                            if (success) {
                                Log.d(TAG, "皮肤使用统计数据加载成功")
                            } else {
                                Log.e(TAG, "皮肤使用统计数据加载失败")
                            }
                        }
                        
                        navigateToMainActivity()
                    } else {
                        // API调用成功但业务逻辑失败
                        val errorMsg = loginResponse?.message ?: getString(R.string.login_failed)
                        // 判断是否是用户名或密码错误
                        if (errorMsg.contains("用户名或密码错误") || errorMsg.contains("用户不存在")) {
                            // Messages that contain either of the two credential phrases go to the
                            // inline error text, which stays visible until the next tap. Any other
                            // message is shown as a short toast.
                            showErrorMessage(errorMsg)
                        } else {
                            Toast.makeText(this@LoginActivity, errorMsg, Toast.LENGTH_SHORT).show()
                        }
                        Log.e(TAG, "登录失败: $errorMsg")
                    }
                } else {
                    // errorBody().string() reads the stream and can throw, so reading and checking
                    // it sit inside try. A failure there falls back to the generic toast without
                    // the HTTP code.
                    try {
                        val errorBody = response.errorBody()?.string()
                        Log.e(TAG, "HTTP错误: ${response.code()}, Error body: $errorBody")
                        
                        // 检查错误信息是否包含用户名或密码错误
                        if (errorBody?.contains("用户名或密码错误") == true || 
                            errorBody?.contains("用户不存在") == true) {
                            // When the body holds both phrases, the "user does not exist" text
                            // wins, and the inline message is the fixed phrase rather than the
                            // whole body.
                            val errorMsg = if (errorBody.contains("用户不存在")) "用户不存在" else "用户名或密码错误"
                            showErrorMessage(errorMsg)
                        } else {
                            Toast.makeText(this@LoginActivity, getString(R.string.login_failed) + "(${response.code()})", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析错误响应失败", e)
                        Toast.makeText(this@LoginActivity, getString(R.string.login_failed), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            
            // showLoading(false) is not called here on purpose: the fallback request's callbacks
            // each clear it, so the inputs stay locked until that request ends.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                // 加载状态保持到备用方法结束
                Log.e(TAG, "网络请求失败，尝试使用备用方法", t)
                
                tryLoginWithRawResponse(username, password)
            }
        })
    }
    
    /**
     * 尝试使用原始响应进行登录（备用方法）
     */
    private fun tryLoginWithRawResponse(username: String, password: String) {
        // Sends the same credentials again, but to loginRaw, which returns the untouched body so a
        // response the typed call could not convert can still be read.
        val request = LoginRequest(username, password)
        
        RetrofitClient.apiService.loginRaw(request).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                showLoading(false)
                
                // Each branch below calls showLoading(false) once, already done above, and ends
                // with either navigation, an inline error or a toast.
                if (response.isSuccessful) {
                    try {
                        // string() can return null for a missing body, and the null check on the
                        // next condition sends that case to the generic toast.
                        val rawResponse = response.body()?.string()
                        // 原始响应可能含有令牌，只记录长度
                        Log.d(TAG, "原始响应: ${rawResponse?.length}")
                        
                        // 检查响应中的success或status是否为真，或code是否为200
                        if (rawResponse != null && RAW_SUCCESS.containsMatchIn(rawResponse)) {
                            Toast.makeText(this@LoginActivity, getString(R.string.login_success), Toast.LENGTH_SHORT).show()
                            // The token may be absent from the raw text; saveLoginState then
                            // stores only the flag, username and time.
                            saveLoginState(username, RAW_TOKEN.find(rawResponse)?.groupValues?.get(1))
                            navigateToMainActivity()
                        } else if (rawResponse?.contains("用户名或密码错误") == true || 
                                  rawResponse?.contains("用户不存在") == true) {
                            val errorMsg = if (rawResponse.contains("用户不存在")) "用户不存在" else "用户名或密码错误"
                            showErrorMessage(errorMsg)
                        } else {
                            Toast.makeText(this@LoginActivity, getString(R.string.login_failed), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析原始响应失败", e)
                        Toast.makeText(this@LoginActivity, getString(R.string.login_failed), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // On a non-2xx fallback reply, the code is logged and each outcome that is not
                    // a credential error shows a toast that includes the HTTP code.
                    Log.e(TAG, "备用方法HTTP错误: ${response.code()}")
                    try {
                        val errorBody = response.errorBody()?.string()
                        if (errorBody?.contains("用户名或密码错误") == true || 
                            errorBody?.contains("用户不存在") == true) {
                            val errorMsg = if (errorBody.contains("用户不存在")) "用户不存在" else "用户名或密码错误"
                            showErrorMessage(errorMsg)
                        } else {
                            Toast.makeText(this@LoginActivity, getString(R.string.login_failed) + "(${response.code()})", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@LoginActivity, getString(R.string.login_failed) + "(${response.code()})", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            
            // End of both attempts: the inputs are unlocked and the fallback's exception message
            // is appended to the network error text.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showLoading(false)
                Log.e(TAG, "备用方法网络请求失败", t)
                Toast.makeText(this@LoginActivity, getString(R.string.login_network_error) + ": ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * 显示加载状态
     */
    private fun showLoading(show: Boolean) {
        // The progress bar and the three controls are toggled together. The agreement checkbox is
        // not disabled and stays clickable during a request.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        loginButton.isEnabled = !show
        usernameInput.isEnabled = !show
        passwordInput.isEnabled = !show
    }

    /**
     * 保存登录状态
     */
    private fun saveLoginState(username: String, token: String?) {
        // The same timestamp is stored and logged, so the saved login_timestamp matches the log
        // line.
        val currentTime = System.currentTimeMillis()
        SharedPreferencesUtil.putBoolean(this, "is_logged_in", true)
        SharedPreferencesUtil.putString(this, "username", username)
        SharedPreferencesUtil.putLong(this, "login_timestamp", currentTime)
        
        // With a null token, no "auth_token" is written and RetrofitClient keeps whatever token it
        // already had.
        token?.let {
            SharedPreferencesUtil.putString(this, "auth_token", it)
            RetrofitClient.setAuthToken(it)
        }
        
        Log.d(TAG, "已保存登录状态: 用户名=$username, 登录时间=$currentTime")
    }

    /**
     * 跳转到设置页面
     */
    private fun navigateToMainActivity() {
        // finish() removes the login screen, so pressing back from SettingsActivity does not
        // return here.
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Clears the text as well as hiding it, so stale text does not reappear when the view is shown
     * again.
     */
    private fun hideErrorMessage() {
        errorMessageText.visibility = View.GONE
        errorMessageText.text = ""
    }

    private fun showErrorMessage(message: String) {
        errorMessageText.text = message
        errorMessageText.visibility = View.VISIBLE
    }
}
