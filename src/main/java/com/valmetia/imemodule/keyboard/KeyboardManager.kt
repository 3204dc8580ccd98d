/*
 * Holds the one keyboard currently shown, loaded from KeyboardLoaderUtil by layout id.
 * switchKeyboard with no argument reloads the last layout id, which starts at 0. clearKeyboard
 * drops the keyboard, so isInitialized is false until the next switch.
 */
package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.utils.KeyboardLoaderUtil

/**
 * 管理输入视图中显示的键盘。输入视图本身不在本源码中，它切换到第一个键盘之前 isInitialized 为 false。
 */
class KeyboardManager private constructor() {

    private var currentLayoutId = 0

    var currentKeyboard: KeyboardLoaderUtil.SoftKeyboard? = null
        private set

    val isInitialized: Boolean
        get() = currentKeyboard != null

    fun clearKeyboard() {
        currentKeyboard = null
    }

    fun switchKeyboard(layoutId: Int = currentLayoutId) {
        currentLayoutId = layoutId
        currentKeyboard = KeyboardLoaderUtil.getInstance().getSoftKeyboard(layoutId)
    }

    companion object {
        private val instance = KeyboardManager()

        fun getInstance() = instance
    }
}
