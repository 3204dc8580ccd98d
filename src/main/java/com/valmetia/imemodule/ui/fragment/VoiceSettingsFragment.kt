package com.valmetia.imemodule.ui.fragment

import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.fragment.base.BaseSettingsFragment

/**
 * 语音设置
 */
class VoiceSettingsFragment : BaseSettingsFragment(AppPrefs.getInstance().voice)
