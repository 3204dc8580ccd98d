package com.valmetia.imemodule.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.fragment.base.BackButtonFragment

class ClipboardSettingsFragment : BackButtonFragment() {

    override fun getTitle(): String {
        return "剪贴板设置"
    }

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        // A standalone PreferenceManager builds the screen because the child fragment is not
        // attached yet and cannot supply its own.
        val prefManager = PreferenceManager(requireContext())
        val scr = prefManager.createPreferenceScreen(requireContext())
        // The clipboard prefs add their entries to this screen before it is handed to the child.
        AppPrefs.getInstance().clipboard.createUi(scr)
        val clipFragment = ClipboardPreferenceFragment(scr)
        childFragmentManager.beginTransaction()
            .replace(R.id.preference_container, clipFragment)
            .commit()

        // The layout must contain preference_container. The commit above runs after this view is
        // attached.
        return inflater.inflate(R.layout.fragment_preferences_container, container, false)
    }

    /**
     * Shows the prebuilt screen as given and creates no preferences of its own.
     * A copy that the fragment manager re-creates (rotation, process restore) has no screen; the
     * parent replaces it with a new one when its view is created again.
     */
    class ClipboardPreferenceFragment(private val prefScreen: PreferenceScreen? = null): PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceScreen = prefScreen
        }
    }


}
