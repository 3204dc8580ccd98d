/*
 * Wraps the default SharedPreferences in typed get and put helpers that look the store up on every
 * call. Every write goes through apply, so the commit to disk is asynchronous, while reads in the
 * same process already see the new value. clearLoginState drops only the four login keys; clear
 * wipes every key.
 */
package com.valmetia.imemodule.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

/**
 * Reads and writes the app's default SharedPreferences, where the login state, the token and the
 * cached messages are kept.
 */
object SharedPreferencesUtil {

    private fun prefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    fun getBoolean(context: Context, key: String, defValue: Boolean = false): Boolean =
        prefs(context).getBoolean(key, defValue)

    fun getInt(context: Context, key: String, defValue: Int = 0): Int = prefs(context).getInt(key, defValue)

    fun getLong(context: Context, key: String, defValue: Long = 0L): Long = prefs(context).getLong(key, defValue)

    /**
     * The platform getString is typed as nullable, so the elvis keeps this helper's declared
     * non-null String result.
     */
    fun getString(context: Context, key: String, defValue: String = ""): String =
        prefs(context).getString(key, defValue) ?: defValue

    fun putBoolean(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()

    fun putInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()

    fun putLong(context: Context, key: String, value: Long) = prefs(context).edit().putLong(key, value).apply()

    fun putString(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    fun remove(context: Context, key: String) = prefs(context).edit().remove(key).apply()

    /**
     * 清除登录状态：登录标记、登录时间、令牌和用户名
     */
    fun clearLoginState(context: Context) {
        // All four removals share one editor, so they are applied together as a single change.
        prefs(context).edit()
            .remove("is_logged_in")
            .remove("login_timestamp")
            .remove("auth_token")
            .remove("username")
            .apply()
    }

    fun clear(context: Context) = prefs(context).edit().clear().apply()
}
