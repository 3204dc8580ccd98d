/*
 * Picks the keyboard theme from stored names and the system night mode. While follow-system is on
 * and the system is dark, the stored dark theme name is used; otherwise the stored light theme
 * name is used. The name is then matched against the two built-in themes.
 */
package com.valmetia.imemodule.data.theme

import android.content.SharedPreferences
import android.content.res.Configuration

import androidx.preference.PreferenceManager

import com.valmetia.imemodule.application.ImeSdkApplication
import com.valmetia.imemodule.view.preference.ManagedPreference

/**
 * 键盘主题管理：跟随系统深色模式时使用深色主题，否则使用浅色主题
 */
object ThemeManager {

    data class Theme(val name: String, val isDark: Boolean)

    private val builtinThemes = listOf(Theme("light", false), Theme("dark", true))

    class Prefs(sharedPreferences: SharedPreferences) {
        val followSystemDayNightTheme = ManagedPreference.PBool(sharedPreferences, "follow_system_day_night_theme", true)
        val lightModeTheme = ManagedPreference.PString(sharedPreferences, "light_mode_theme", "light")
        val darkModeTheme = ManagedPreference.PString(sharedPreferences, "dark_mode_theme", "dark")
    }

    /**
     * Builds a new Prefs wrapper over the default SharedPreferences on each call.
     */
    fun getPrefs() = Prefs(PreferenceManager.getDefaultSharedPreferences(ImeSdkApplication.context))

    val activeTheme: Theme
        get() {
            val prefs = getPrefs()
            val uiMode = ImeSdkApplication.context.resources.configuration.uiMode
            // Masks out the night bits of uiMode; a night-yes configuration counts as dark, while
            // night-no or undefined count as light.
            val systemDark = uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            val name = if (prefs.followSystemDayNightTheme.value && systemDark) prefs.darkModeTheme.value else prefs.lightModeTheme.value
            // An unknown stored name, for example "blue", falls back to the first built-in theme,
            // "light".
            return builtinThemes.firstOrNull { it.name == name } ?: builtinThemes.first()
        }

    /**
     * 不再跟随系统深色模式，固定使用给定的浅色主题
     */
    fun disableDarkModeInfluence(lightTheme: String) {
        val prefs = getPrefs()
        // With follow-system off, activeTheme uses lightModeTheme even when the system is dark.
        prefs.followSystemDayNightTheme.value = false
        prefs.lightModeTheme.value = lightTheme
    }
}
