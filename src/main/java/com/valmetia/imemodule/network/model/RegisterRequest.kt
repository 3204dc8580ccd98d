/*
 * The username and password that RegisterActivity sends in its register call.
 */
package com.valmetia.imemodule.network.model

data class RegisterRequest(
    val username: String,
    val password: String
)
