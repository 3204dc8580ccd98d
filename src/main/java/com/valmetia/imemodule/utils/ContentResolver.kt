package com.valmetia.imemodule.utils

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Returns null when the provider returns no cursor or an empty one. Otherwise it reads the
 * display name from the first row.
 */
fun ContentResolver.queryFileName(uri: Uri): String? {
    return query(uri, null, null, null, null)?.use {
        val columnIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (!it.moveToFirst()) return@use null
        return@use it.getString(columnIndex)
    }
}
