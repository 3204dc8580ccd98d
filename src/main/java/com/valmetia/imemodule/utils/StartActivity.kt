/*
 * Starts activity T from any Context, after letting the caller add extras or flags to the Intent.
 */
package com.valmetia.imemodule.utils

import android.app.Activity
import android.content.Context
import android.content.Intent

inline fun <reified T : Activity> Context.startActivity(setupIntent: Intent.() -> Unit = {}) {
    val intent = Intent(this, T::class.java)
    intent.setupIntent()
    startActivity(intent)
}
