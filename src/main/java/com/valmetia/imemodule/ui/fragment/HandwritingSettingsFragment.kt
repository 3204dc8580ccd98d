package com.valmetia.imemodule.ui.fragment

import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.fragment.base.BaseSettingsFragment

/**
 * 手写设置
 */
class HandwritingSettingsFragment : BaseSettingsFragment(AppPrefs.getInstance().handwriting)
