/*
 * Keeps the key corner radius in pixels: the stored key_radius in dp times the screen density. For
 * example, 8 at density 2.75 gives 22. It is computed at construction and again on each initData
 * call.
 */
package com.valmetia.imemodule.singleton

import com.valmetia.imemodule.application.ImeSdkApplication
import com.valmetia.imemodule.prefs.AppPrefs

/**
 * 键盘运行环境：按键的尺寸由屏幕密度和键盘设置算出，设置改变后由 initData 重新读取
 */
class EnvironmentSingleton private constructor() {

    /** 按键圆角，单位 px */
    var keyRadius = 0
        private set

    init {
        initData()
    }

    fun initData() {
        val density = ImeSdkApplication.context.resources.displayMetrics.density
        keyRadius = (AppPrefs.getInstance().keyboardSetting.keyRadius.value * density).toInt()
    }

    companion object {
        private val instance = EnvironmentSingleton()

        fun getInstance() = instance
    }
}
