/*
 * Singleton that builds one OkHttp client and one Retrofit instance lazily on first use. Every
 * service proxy it hands out shares both of them. Each request goes through the single auth
 * interceptor first and then a header-level logger. A token set with setAuthToken or
 * clearAuthToken therefore reaches every service created here. BASE_URL is read from a system
 * property when the object initializes, so the property must be set before RetrofitClient is first
 * touched.
 */
package com.valmetia.imemodule.network

import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.valmetia.imemodule.network.service.FeedbackService
import com.valmetia.imemodule.network.service.MessageService
import com.valmetia.imemodule.network.service.RedeemCodeService

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    
    // 基础URL配置：系统属性 imemodule.backend 可指向其他后端
    val BASE_URL: String = System.getProperty("imemodule.backend", "http://203.0.113.10:8080")
    private const val TAG = "RetrofitClient"
    
    // 认证拦截器
    private val authInterceptor = AuthInterceptor()
    
    // OkHttp客户端配置
    private val okHttpClient by lazy {
        // 创建HttpLoggingInterceptor并设置为HEADERS级别（不记录包含密码和令牌的请求/响应体）
        val loggingInterceptor = HttpLoggingInterceptor { message ->
            Log.d(TAG, message)
        }.apply {
            // HEADERS logs the request and response lines with their headers, never the bodies.
            level = HttpLoggingInterceptor.Level.HEADERS
            // 日志中隐藏认证头
            redactHeader("Authorization")
        }
        
        // Application interceptors run in the order they are added, so the logger sees the request
        // after the auth interceptor has handled it.
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor) // 添加认证拦截器
            .addInterceptor(loggingInterceptor) // 添加日志拦截器
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    
    // Gson配置
    private val gson = GsonBuilder()
        .setLenient() // 宽松模式
        .create()
    
    // Retrofit实例
    private val retrofit by lazy {
        // Lenient Gson accepts slightly malformed JSON instead of failing the conversion.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }
    
    // API服务实例
    val apiService: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }
    
    // 兑换码服务实例
    val redeemCodeService: RedeemCodeService by lazy {
        retrofit.create(RedeemCodeService::class.java)
    }
    
    // 消息服务实例
    val messageService: MessageService by lazy {
        retrofit.create(MessageService::class.java)
    }
    
    // 反馈服务实例
    val feedbackService: FeedbackService by lazy {
        retrofit.create(FeedbackService::class.java)
    }
    
    /**
     * 设置认证令牌
     *
     * @param token JWT认证令牌
     */
    fun setAuthToken(token: String) {
        if (token.isEmpty()) {
            Log.w(TAG, "设置了空令牌，这可能会导致需要认证的API请求失败")
            authInterceptor.setToken("") // 仍然设置，以便清除之前的令牌
            return
        }
        
        authInterceptor.setToken(token)
        Log.d(TAG, "设置认证令牌到网络请求拦截器")
        
        // 仅记录令牌的前缀和后缀，以避免在日志中完整记录令牌
        val tokenSummary = if (token.length > 15) {
            // A 20-character token gives the first 10 characters, 5 asterisks and the last 5. A
            // token of 15 characters or fewer logs only "***".
            token.substring(0, 10) + "*".repeat(token.length - 15) + token.substring(token.length - 5)
        } else {
            "***"
        }
        Log.d(TAG, "令牌摘要: $tokenSummary")
    }
    
    /**
     * 清除认证令牌
     */
    fun clearAuthToken() {
        // Does the same as setAuthToken with an empty string, but without the warning.
        authInterceptor.setToken("")
        Log.d(TAG, "已清除认证令牌")
    }
}
