/*
 * Holds the toolbar title and shadow state as LiveData that is read-only to observers. Only the
 * shadow has setters here. It starts on, and the title starts empty.
 */
package com.valmetia.imemodule.ui.activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * SettingsActivity's toolbar state: its title and whether it casts a shadow.
 */
class SettingsViewModel : ViewModel() {

    private val _toolbarTitle = MutableLiveData("")
    val toolbarTitle: LiveData<String> = _toolbarTitle

    private val _toolbarShadow = MutableLiveData(true)
    val toolbarShadow: LiveData<Boolean> = _toolbarShadow

    fun enableToolbarShadow() {
        _toolbarShadow.value = true
    }

    fun disableToolbarShadow() {
        _toolbarShadow.value = false
    }
}
