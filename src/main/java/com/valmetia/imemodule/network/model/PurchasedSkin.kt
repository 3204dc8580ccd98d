package com.valmetia.imemodule.network.model

/**
 * 已购买皮肤：id 为皮肤整数ID，skinId 为皮肤字符串ID（如 "skin1"）
 */
data class PurchasedSkin(
    val id: Int,
    val skinId: String,
    val purchasedAt: Long
)
