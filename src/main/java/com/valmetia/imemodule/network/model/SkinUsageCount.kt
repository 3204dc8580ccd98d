package com.valmetia.imemodule.network.model

/**
 * 皮肤使用量：skinId 为服务器的皮肤ID（"1" 至 "5"）
 */
data class SkinUsageCount(
    val skinId: String,
    val skinName: String,
    val userCount: Int
)
