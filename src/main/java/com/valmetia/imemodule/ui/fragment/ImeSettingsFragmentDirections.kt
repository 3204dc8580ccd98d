/*
 * Wraps each action that leaves the settings destination in a NavDirections object carrying only
 * its action id and no arguments. The class cannot be constructed, so callers use the companion
 * functions. Passing a result to NavController.navigate has the same effect as passing the raw id,
 * which is how ImeSettingsFragment navigates.
 */
package com.valmetia.imemodule.ui.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.valmetia.imemodule.R

/**
 * The private constructor leaves the companion functions as the only entry points.
 */
class ImeSettingsFragmentDirections private constructor() {
  companion object {
    /**
     * Each call creates a new ActionOnlyNavDirections whose arguments Bundle is empty.
     */
    fun actionSettingsFragmentToInputSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_inputSettingsFragment)

    fun actionSettingsFragmentToHandwritingSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_handwritingSettingsFragment)

    fun actionSettingsFragmentToVoiceSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_voiceSettingsFragment)

    fun actionSettingsFragmentToThemeSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_themeSettingsFragment)

    fun actionSettingsFragmentToKeyboardFeedbackFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_keyboardFeedbackFragment)

    fun actionSettingsFragmentToKeyboardSettingFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_keyboardSettingFragment)

    fun actionSettingsFragmentToClipboardSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_clipboardSettingsFragment)

    fun actionSettingsFragmentToAboutFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_aboutFragment)

    /**
     * Every action id referenced here must be declared in the navigation graph resource, or the
     * R.id reference fails to compile.
     */
    fun actionSettingsFragmentToSidebarSymbolFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_sidebarSymbolFragment)

    fun actionSettingsFragmentToFullDisplayKeyboardFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_fullDisplayKeyboardFragment)

    fun actionSettingsFragmentToOtherSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_otherSettingsFragment)

    fun actionSettingsFragmentToFeedbackFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_feedbackFragment)
  }
}
