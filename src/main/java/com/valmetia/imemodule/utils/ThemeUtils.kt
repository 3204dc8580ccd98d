package com.valmetia.imemodule.utils

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater

import com.valmetia.imemodule.R

object ThemeUtils {

    /**
     * A LayoutInflater whose context carries a MaterialComponents theme, for Material views
     * inflated under any parent theme.
     */
    fun getMaterialLayoutInflater(context: Context): LayoutInflater =
        LayoutInflater.from(ContextThemeWrapper(context, R.style.Theme_MaterialComponentsCompat))
}
