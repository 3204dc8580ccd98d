/*
 * The username and password pair for a login request body.
 */
package com.valmetia.imemodule.network.model

data class LoginRequest(
    val username: String,
    val password: String
)
