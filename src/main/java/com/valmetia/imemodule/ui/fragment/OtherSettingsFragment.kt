package com.valmetia.imemodule.ui.fragment

import android.content.ComponentName
import android.content.pm.PackageManager
import com.valmetia.imemodule.application.ImeSdkApplication
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.activity.LauncherActivity
import com.valmetia.imemodule.view.preference.ManagedPreference

/**
 * Read once when this file's top-level values are initialised.
 */
private val imeHideIcon = AppPrefs.getInstance().other.imeHideIcon

// Hides or shows the launcher icon by toggling the launcher activity component
private val switchKeyListener = ManagedPreference.OnChangeListener<Boolean> { _, it ->
    val componentName = ComponentName(ImeSdkApplication.context.packageName, LauncherActivity::class.java.name)
    // The value is inverted: true disables LauncherActivity. DONT_KILL_APP keeps the running
    // process, including the input method, alive during the change.
    ImeSdkApplication.context.packageManager.setComponentEnabledSetting(
        componentName,
        if (it) PackageManager.COMPONENT_ENABLED_STATE_DISABLED else PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
    )
}
