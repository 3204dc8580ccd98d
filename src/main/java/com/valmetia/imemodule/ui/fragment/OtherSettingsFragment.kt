/*
 * Shows the other-settings screen and mirrors its hide-icon switch onto the launcher activity
 * component. The listener is registered in onCreate and unregistered in onDestroy, so the icon
 * follows the switch only while this fragment exists.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import com.valmetia.imemodule.application.ImeSdkApplication
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.activity.SplashActivity as LauncherActivity
import com.valmetia.imemodule.ui.fragment.base.BaseSettingsFragment
import com.valmetia.imemodule.view.preference.ManagedPreference

/**
 * Because this is top-level, it is read from AppPrefs once, when the file is first used.
 */
private val imeHideIcon = AppPrefs.getInstance().other.imeHideIcon

// Hides or shows the launcher icon by toggling the launcher activity component
private val hideIconListener = ManagedPreference.OnChangeListener<Boolean> { _, it ->
    val componentName = ComponentName(ImeSdkApplication.context.packageName, LauncherActivity::class.java.name)
    // true disables the component, which removes its launcher icon; DONT_KILL_APP keeps the app
    // process running.
    ImeSdkApplication.context.packageManager.setComponentEnabledSetting(
        componentName,
        if (it) PackageManager.COMPONENT_ENABLED_STATE_DISABLED else PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
    )
}

/**
 * 其他设置：隐藏桌面图标的开关改变时，启用或停用启动入口
 */
class OtherSettingsFragment : BaseSettingsFragment(AppPrefs.getInstance().other) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imeHideIcon.registerOnChangeListener(hideIconListener)
    }

    override fun onDestroy() {
        imeHideIcon.unregisterOnChangeListener(hideIconListener)
        super.onDestroy()
    }
}
