package com.valmetia.imemodule.ui.fragment

import unnamed.BaseSettingsFragment
import unnamed.SettingsConfig

/**
 * 手写设置
 */
class HandwritingSettingsFragment : BaseSettingsFragment(SettingsConfig.instance!!.handwriting)
