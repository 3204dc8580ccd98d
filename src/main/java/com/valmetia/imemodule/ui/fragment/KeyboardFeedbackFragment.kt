package com.valmetia.imemodule.ui.fragment

import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.fragment.base.BaseSettingsFragment

/**
 * 键盘反馈
 */
class KeyboardFeedbackFragment : BaseSettingsFragment(AppPrefs.getInstance().keyboardFeedback)
