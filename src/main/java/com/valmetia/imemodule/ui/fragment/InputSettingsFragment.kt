package com.valmetia.imemodule.ui.fragment

import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.fragment.base.BaseSettingsFragment

/**
 * 输入设置
 */
class InputSettingsFragment : BaseSettingsFragment(AppPrefs.getInstance().input)
