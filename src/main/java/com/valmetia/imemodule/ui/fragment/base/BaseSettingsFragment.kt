package com.valmetia.imemodule.ui.fragment.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen

import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs

/**
 * A settings page that shows one category of AppPrefs, titled with the category's title.
 */
abstract class BaseSettingsFragment(private val category: AppPrefs.Category) : BackButtonFragment() {

    override fun getTitle(): String = getString(category.titleRes)

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        val preferenceScreen = PreferenceManager(requireContext()).createPreferenceScreen(requireContext())
        category.createUi(preferenceScreen)
        childFragmentManager.beginTransaction()
            .replace(R.id.preference_container, CategoryPreferenceFragment(preferenceScreen))
            .commit()
        return inflater.inflate(R.layout.fragment_preferences_container, container, false)
    }

    /**
     * A copy that the fragment manager re-creates has no screen; the parent replaces it when its
     * view is created again.
     */
    class CategoryPreferenceFragment(private val prefScreen: PreferenceScreen? = null) : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceScreen = prefScreen
        }
    }
}
