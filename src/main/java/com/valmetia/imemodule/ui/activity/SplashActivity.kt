package com.valmetia.imemodule.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.valmetia.imemodule.R
import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.utils.LoginBackgroundManager
import com.valmetia.imemodule.utils.SharedPreferencesUtil
import com.valmetia.imemodule.utils.SplashImageManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity() {

    /**
     * This is a minimum display time. If the image is slower, navigation waits for its callback
     * instead.
     */
    private val SPLASH_DELAY = 2000L // 启动页显示时长
    /**
     * Besides marking a finished navigation, this is also set when the delay ends before the image
     * loads. That makes both navigate methods return early until the image callback clears it.
     */
    private var hasNavigated = false // 标记是否已经导航，防止重复跳转
    private var isImageLoaded = false // 标记图片是否已加载

    private lateinit var splashImage: ImageView
    private lateinit var progressBar: ProgressBar

    internal val TAG = "SplashActivity"
    private val LOGIN_EXPIRATION_PERIOD = TimeUnit.DAYS.toMillis(7) // 7天的毫秒数

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        
        // 初始化视图
        splashImage = findViewById(R.id.splash_image)
        progressBar = findViewById(R.id.progress_bar)

        // 加载启动图片
        loadSplashImage()

        // 延迟加载主页面
        Handler(Looper.getMainLooper()).postDelayed({
            // 用户已离开（如按返回键）时不再跳转
            if (isFinishing) return@postDelayed
            // 只有图片加载完成后才跳转
            if (isImageLoaded) {
                // Both callbacks run on the main looper, so the flag checks and navigation never
                // interleave.
                checkLoginStateAndNavigate()
            } else {
                // 如果图片加载未完成，等待图片加载完成
                hasNavigated = true
            }
        }, SPLASH_DELAY)
        
        // 预加载登录和注册页面背景图片
        Handler(Looper.getMainLooper()).postDelayed({
            // 延迟预加载，避免影响启动速度
            if (!isFinishing) {
                Log.d(TAG, "开始预加载登录和注册页面背景图片")
                // The application context is passed so the preload does not hold this finishing
                // activity.
                LoginBackgroundManager.preloadBackgrounds(applicationContext)
            }
        }, SPLASH_DELAY) // 在启动页显示一段时间后再加载背景图片
    }

    /**
     * 检查登录状态并导航到相应的页面
     */
    private fun checkLoginStateAndNavigate() {
        // 检查登录状态
        val isLoggedIn = SharedPreferencesUtil.getBoolean(this, "is_logged_in", false)
        val loginTimestamp = SharedPreferencesUtil.getLong(this, "login_timestamp", 0)
        val currentTime = System.currentTimeMillis()
        
        Log.d(TAG, "检查登录状态: 已登录=$isLoggedIn, 登录时间戳=$loginTimestamp, 当前时间=$currentTime")

        // 检查登录是否在有效期内（7天）
        if (isLoggedIn && loginTimestamp > 0) {
            val timeElapsed = currentTime - loginTimestamp
            // The limit is 604,800,000 ms. A login exactly 7 days old still counts because the
            // test is strict. A clock set back before the timestamp gives a negative elapsed time,
            // which also counts as valid.
            val isExpired = timeElapsed > LOGIN_EXPIRATION_PERIOD
            
            Log.d(TAG, "登录状态检查: 过去时间=${timeElapsed} 毫秒, 是否过期=$isExpired")

            if (!isExpired) {
                // 登录未过期，直接进入主界面
                Log.d(TAG, "登录未过期，直接进入主界面")
                
                // 获取用户消息
                fetchUserMessages()
                
                navigateToMainScreen()
                return
            } else {
                // 登录已过期，清除登录信息
                Log.d(TAG, "登录已过期，需要重新登录")
                SharedPreferencesUtil.clearLoginState(this)
            }
        }

        // 未登录或登录已过期，跳转到登录页面
        navigateToLoginScreen()
    }
    
    /**
     * 获取用户消息
     * 在用户进入主界面之前获取消息状态
     */
    private fun fetchUserMessages() {
        // 使用协程在后台执行网络请求
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 获取用户认证令牌
                val token = getUserAuthToken()
                if (token.isEmpty()) {
                    Log.e(TAG, "获取用户消息失败: 认证令牌为空")
                    return@launch
                }
                
                // 设置认证信息
                RetrofitClient.setAuthToken(token)
                
                // 获取用户消息
                val response = RetrofitClient.messageService.getMessages(0, 10).execute()
                
                if (response.isSuccessful) {
                    val messageResponse = response.body()
                    if (messageResponse != null) {
                        // 检查是否有未读消息
                        val unreadMessages = messageResponse.content.filter { !it.isRead }
                        val hasUnreadMessages = unreadMessages.isNotEmpty()
                        val unreadCount = unreadMessages.size
                        
                        // 将消息状态保存到SharedPreferences
                        withContext(Dispatchers.Main) {
                            SharedPreferencesUtil.putBoolean(this@SplashActivity, "has_unread_messages", hasUnreadMessages)
                            SharedPreferencesUtil.putInt(this@SplashActivity, "unread_message_count", unreadCount)
                            
                            // 保存所有消息到SharedPreferences
                            val messagesJson = Gson().toJson(messageResponse)
                            SharedPreferencesUtil.putString(this@SplashActivity, "user_messages", messagesJson)
                            
                            Log.d(TAG, "用户消息获取成功，未读消息状态: $hasUnreadMessages, 未读消息数量: $unreadCount, 总消息数: ${messageResponse.content.size}")
                        }
                    }
                } else {
                    Log.e(TAG, "获取用户消息失败: HTTP错误 ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "获取用户消息异常", e)
            }
        }
    }
    
    /**
     * 获取用户认证令牌
     * @return 用户认证令牌
     */
    private fun getUserAuthToken(): String {
        val token = SharedPreferencesUtil.getString(this, "auth_token", "")
        
        // 如果实际令牌为空，返回调试用的模拟令牌
        if (token.isNullOrEmpty()) {
            val debugToken = "debug-mock-token-${System.currentTimeMillis()}"
            Log.d(TAG, "使用调试模拟令牌: $debugToken")
            return debugToken
        }
        
        return token
    }

    /**
     * 加载启动图片
     */
    private fun loadSplashImage() {
        Log.d(TAG, "开始加载启动图片")
        SplashImageManager.loadSplashImage(this, splashImage) { success ->
            Log.d(TAG, "启动图片加载${if (success) "成功" else "失败"}")
            // This is set on failure as well as success, so a failed image still lets the splash
            // move on instead of waiting forever.
            isImageLoaded = true
            // 隐藏进度条
            progressBar.visibility = View.GONE
            
            // 如果已经到了延迟时间，立即导航
            if (hasNavigated && !isFinishing) {
                // 延迟回调只做了等待标记，尚未真正跳转
                hasNavigated = false
                checkLoginStateAndNavigate()
            }
            
            // 预加载下一次启动图片
            if (success) {
                // 延迟预加载，避免影响当前启动流程
                Handler(Looper.getMainLooper()).postDelayed({
                    Log.d(TAG, "开始预加载下一次启动图片")
                    SplashImageManager.preloadSplashImage(applicationContext)
                }, 3000)
            }
        }
    }

    /**
     * 跳转到登录页面
     */
    private fun navigateToLoginScreen() {
        if (hasNavigated) return
        hasNavigated = true
        
        Log.d(TAG, "跳转到登录页面")
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * 跳转到主页面
     */
    private fun navigateToMainScreen() {
        if (hasNavigated) return
        hasNavigated = true
        
        Log.d(TAG, "跳转到主页面")
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
        finish()
    }
}
