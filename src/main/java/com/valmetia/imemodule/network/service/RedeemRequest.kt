package com.valmetia.imemodule.network.service

/**
 * 兑换码兑换请求
 */
data class RedeemRequest(
    val code: String
)
