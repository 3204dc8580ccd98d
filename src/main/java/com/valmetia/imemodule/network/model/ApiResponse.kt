/*
 * Common reply with a success flag and message; the token and user fields default to null.
 */
package com.valmetia.imemodule.network.model

data class ApiResponse(
    val success: Boolean,
    val message: String,
    val token: String? = null,
    val userId: String? = null,
    val username: String? = null
)
