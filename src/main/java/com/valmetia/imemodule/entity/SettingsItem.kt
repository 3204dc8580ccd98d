package com.valmetia.imemodule.entity

/**
 * Only titleResId and iconResId are required; the rest default to 0, empty or null.
 */
data class SettingsItem(
    val titleResId: Int,
    val iconResId: Int,
    val actionId: Int = 0,
    val category: String = "",
    val action: (() -> Unit)? = null
)
