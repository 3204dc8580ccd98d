/*
 * Builds a filter that draws black at the given percent opacity over the source pixels, darkening
 * them; for example, 50 gives alpha 12750 / 100 = 127.
 */
package com.valmetia.imemodule.utils

import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

fun DarkenColorFilter(percent: Int) : ColorFilter {
    val alpha = (percent * 255) / 100
    val color = Color.argb(alpha, 0, 0, 0)
    return PorterDuffColorFilter(color, PorterDuff.Mode.SRC_OVER)
}
