package com.valmetia.imemodule.network.model

import com.google.gson.annotations.SerializedName

/**
 * 闪屏图片响应数据类
 * 用于接收服务器返回的闪屏图片URL信息
 */
data class SplashImageResponse(
    /**
     * 请求是否成功
     */
    @SerializedName("success")
    val success: Boolean = false,

    /**
     * 响应消息
     */
    @SerializedName("message")
    val message: String = "",

    /**
     * 闪屏图片最终可访问的URL（直接在根级别）
     */
    @SerializedName("imageUrl")
    val imageUrl: String? = null,

    /**
     * 响应码（根级别，可选）
     */
    @SerializedName("code")
    val code: Int? = null,

    /**
     * 响应数据（根级别，可选）
     */
    @SerializedName("data")
    val data: SplashImageData? = null,

    /**
     * 状态标识（根级别，可选）
     */
    @SerializedName("status")
    val status: Boolean? = null
)
