package com.valmetia.imemodule.network.model

/**
 * A purchase request body that names the skin by its integer id, with a payment method and a
 * transaction id.
 */
data class SkinPurchaseRequest(
    val skinId: Int,
    val paymentMethod: String,
    val transactionId: String
)
