package com.valmetia.imemodule.network.model

/**
 * The purchase outcome; transactionId is its only nullable field.
 */
data class SkinPurchaseResponse(
    val success: Boolean,
    val message: String,
    val transactionId: String?,
    val purchasedAt: Long
)
