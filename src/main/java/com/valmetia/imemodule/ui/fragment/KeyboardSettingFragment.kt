package com.valmetia.imemodule.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import com.valmetia.imemodule.R
import com.valmetia.imemodule.keyboard.KeyboardManager
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.singleton.EnvironmentSingleton
import com.valmetia.imemodule.ui.fragment.base.BackButtonFragment
import com.valmetia.imemodule.utils.KeyboardLoaderUtil

/**
 * Keyboard settings page. Its preferences are built in code rather than inflated from XML.
 */
class KeyboardSettingFragment : BackButtonFragment() {
    override fun getTitle(): String = "键盘设置"

    override fun getContentView(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): View {
        val preferenceManager = PreferenceManager(requireContext())
        val preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
        // keyboardSetting fills the empty screen with its preference entries.
        AppPrefs.getInstance().keyboardSetting.createUi(preferenceScreen)
        val fragment = KeyboardPreferenceFragment(preferenceScreen)
        // commit() is asynchronous, so the child attaches to preference_container after the
        // inflated layout below is returned and attached.
        childFragmentManager.beginTransaction()
            .replace(R.id.preference_container, fragment)
            .commit()
        return inflater.inflate(R.layout.fragment_preferences_container, container, false)
    }

    /**
     * Environment data is reloaded first. The cached keyboard maps and the current keyboard are
     * then cleared so later loads use the reloaded data.
     */
    override fun onStop() {
        super.onStop()
        EnvironmentSingleton.getInstance().initData()
        KeyboardLoaderUtil.getInstance().clearKeyboardMap()
        KeyboardManager.getInstance().clearKeyboard()
    }

    /**
     * Uses the screen passed in and ignores rootKey and any saved state.
     * A copy that the fragment manager re-creates (rotation, process restore) has no screen; the
     * parent replaces it with a new one when its view is created again.
     */
    class KeyboardPreferenceFragment(private val prefScreen: PreferenceScreen? = null) :
        PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceScreen = prefScreen
        }
    }
}
