package com.valmetia.imemodule.utils

import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroup

/**
 * Adds a category to this screen or group; block fills it once it is attached.
 */
fun PreferenceGroup.addCategory(@StringRes title: Int, block: PreferenceCategory.() -> Unit) {
    val category = PreferenceCategory(context).apply { setTitle(title) }
    addPreference(category)
    category.block()
}

fun PreferenceGroup.addPreference(@StringRes title: Int, summary: String? = null, onClick: (() -> Unit)? = null) =
    addPreference(context.getString(title), summary, onClick)

/**
 * Adds a plain entry; with onClick it runs on a tap, without it the entry only shows its text.
 */
fun PreferenceGroup.addPreference(title: String, summary: String? = null, onClick: (() -> Unit)? = null) {
    val preference = Preference(context).apply {
        this.title = title
        this.summary = summary
        isIconSpaceReserved = false
        onClick?.let { action -> setOnPreferenceClickListener { action(); true } }
    }
    addPreference(preference)
}
