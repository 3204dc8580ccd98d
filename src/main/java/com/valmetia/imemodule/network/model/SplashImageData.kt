package com.valmetia.imemodule.network.model

import com.google.gson.annotations.SerializedName

/**
 * 闪屏图片数据对象
 */
data class SplashImageData(
    @SerializedName("url")
    val url: String? = null,

    @SerializedName("version")
    val version: Int = 0,

    @SerializedName("expireTime")
    val expireTime: Long = 0L
)
