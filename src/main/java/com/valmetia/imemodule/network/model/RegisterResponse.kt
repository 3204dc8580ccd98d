package com.valmetia.imemodule.network.model

/**
 * The register reply; RegisterActivity treats only success == true as registered.
 */
data class RegisterResponse(
    val success: Boolean = false,
    val message: String? = null,
    val userId: String? = null,
    val username: String? = null
)
