package com.valmetia.imemodule.network.model

import com.google.gson.annotations.SerializedName

/**
 * 皮肤使用统计响应数据类
 * 用于接收服务器对皮肤使用数据上报的确认响应
 */
data class SkinUsageResponse(
    /**
     * 上报是否成功
     */
    @SerializedName("success")
    val success: Boolean = false,

    /**
     * 上报结果消息
     */
    @SerializedName("message")
    val message: String? = null
)
