package com.valmetia.imemodule.ui.fragment

import unnamed.BaseSettingsFragment
import unnamed.SettingsConfig

/**
 * 语音设置
 */
class VoiceSettingsFragment : BaseSettingsFragment(SettingsConfig.instance!!.voice)
