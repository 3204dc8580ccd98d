/*
 * Declares the Retrofit HTTP endpoints for login, registration, account changes, startup and
 * auth-screen images, skins and announcements. RetrofitClient builds the implementation, and each
 * method returns a Call that does nothing until the caller executes or enqueues it. Typed calls
 * are parsed into model classes by Gson. The Raw and image methods return ResponseBody, so the
 * caller reads the bytes itself. Only the three skin methods that take an authorization argument
 * pass a header explicitly.
 */
package com.valmetia.imemodule.network

import com.valmetia.imemodule.network.model.Announcement
import com.valmetia.imemodule.network.model.ApiResponse
import com.valmetia.imemodule.network.model.ChangePasswordRequest
import com.valmetia.imemodule.network.model.LoginRequest
import com.valmetia.imemodule.network.model.LoginResponse
import com.valmetia.imemodule.network.model.PurchasedSkin
import com.valmetia.imemodule.network.model.RegisterRequest
import com.valmetia.imemodule.network.model.RegisterResponse
import com.valmetia.imemodule.network.model.SkinPurchaseRequest
import com.valmetia.imemodule.network.model.SkinPurchaseResponse
import com.valmetia.imemodule.network.model.SkinUsageCount
import com.valmetia.imemodule.network.model.SkinUsageRequest
import com.valmetia.imemodule.network.model.SkinUsageResponse

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {
    
    /**
     * The leading slash makes Retrofit resolve the path against the host root, dropping any path
     * segment in the base URL.
     */
    @POST("/api/auth/login")
    fun login(@Body loginRequest: LoginRequest): Call<LoginResponse>
    
    @POST("/api/auth/register")
    fun register(@Body registerRequest: RegisterRequest): Call<RegisterResponse>
    
    /**
     * Takes no argument, so neither the URL nor the body names which account is deactivated.
     */
    @DELETE("/api/users/deactivate")
    fun deactivateAccount(): Call<ApiResponse>
    
    @POST("/api/users/change-password")
    fun changePassword(@Body changePasswordRequest: ChangePasswordRequest): Call<ApiResponse>
    
    // 获取原始响应的方法
    @POST("/api/auth/login")
    fun loginRaw(@Body loginRequest: LoginRequest): Call<okhttp3.ResponseBody>
    
    /**
     * Same endpoint as register, but left unconverted, so a reply that does not fit
     * RegisterResponse can still be read.
     */
    @POST("/api/auth/register")
    fun registerRaw(@Body registerRequest: RegisterRequest): Call<okhttp3.ResponseBody>
    
    /**
     * The returned ResponseBody must be closed once it has been read.
     */
    @GET("/api/splash/image")
    fun getSplashImageData(): Call<okhttp3.ResponseBody>
    
    @GET("/api/login/background")
    fun getLoginBackgroundImage(): Call<okhttp3.ResponseBody>
    
    @GET("/api/register/background")
    fun getRegisterBackgroundImage(): Call<okhttp3.ResponseBody>
    
    // 皮肤相关接口
    @GET("/api/skins/purchased")
    fun getPurchasedSkins(@Header("Authorization") authorization: String): Call<List<PurchasedSkin>>
    
    /**
     * The value is sent exactly as given, so it must already include any scheme prefix.
     */
    @POST("/api/skins/purchase")
    fun purchaseSkin(@Header("Authorization") authorization: String, @Body request: SkinPurchaseRequest): Call<SkinPurchaseResponse>
    
    @GET("/api/skins/usage/counts")
    fun getSkinUsageCounts(): Call<List<SkinUsageCount>>
    
    @POST("/api/skins/usage")
    fun recordSkinUsage(@Header("Authorization") authorization: String, @Body request: SkinUsageRequest): Call<SkinUsageResponse>
    
    // 公告相关接口
    @GET("/api/announcements/enabled")
    fun getEnabledAnnouncements(): Call<List<Announcement>>
}
