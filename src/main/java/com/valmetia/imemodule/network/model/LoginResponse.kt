package com.valmetia.imemodule.network.model

/**
 * 登录响应：success、status 或 code 为 200 任一成立即视为成功
 */
data class LoginResponse(
    val code: Int? = null,
    val message: String? = null,
    val success: Boolean? = null,
    val status: Boolean? = null,
    val token: String? = null,
    val userId: String? = null,
    val username: String? = null
)
