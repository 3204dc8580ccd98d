/*
 * Material card view whose context is wrapped in R.style.Theme_MaterialComponentsCompat, with the
 * card style attribute as default, so it inflates with that theme in any host.
 */
package com.valmetia.imemodule.view

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import com.google.android.material.card.MaterialCardView
import com.valmetia.imemodule.R

class ThemedMaterialCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.materialCardViewStyle
) : MaterialCardView(ContextThemeWrapper(context, R.style.Theme_MaterialComponentsCompat), attrs, defStyleAttr)
