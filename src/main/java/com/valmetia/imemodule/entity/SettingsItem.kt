package com.valmetia.imemodule.entity

/**
 * Only titleRes and iconRes are required; the rest default to 0, empty or null.
 */
data class SettingsItem(
    val titleRes: Int,
    val iconRes: Int,
    val destinationId: Int = 0,
    val category: String = "",
    val onClick: (() -> Unit)? = null
)
