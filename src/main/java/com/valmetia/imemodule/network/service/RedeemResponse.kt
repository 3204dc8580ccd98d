package com.valmetia.imemodule.network.service

import com.google.gson.annotations.SerializedName

/**
 * 兑换码兑换响应
 */
data class RedeemResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("message")
    val message: String,

    @SerializedName("skinId")
    val skinId: Int? = null,

    @SerializedName("skinName")
    val skinName: String? = null,

    @SerializedName("rewardType")
    val rewardType: String? = null,

    @SerializedName("rewardAmount")
    val rewardAmount: Int? = null
)
