/*
 * JSON body for changePassword, carrying the old and the new password.
 */
package com.valmetia.imemodule.network.model

data class ChangePasswordRequest(
    val oldPassword: String,
    val newPassword: String
)
