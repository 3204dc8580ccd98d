package com.valmetia.imemodule.network.model

import com.google.gson.annotations.SerializedName

/**
 * 皮肤使用统计请求数据类
 * 用于上报用户选择皮肤的行为数据
 */
data class SkinUsageRequest(
    /**
     * 皮肤ID（默认为空字符串）
     */
    @SerializedName("skinId")
    val skinId: String = "",
    
    /**
     * 皮肤名称（传递皮肤名称作为标识）
     */
    @SerializedName("skinName")
    val skinName: String
)
