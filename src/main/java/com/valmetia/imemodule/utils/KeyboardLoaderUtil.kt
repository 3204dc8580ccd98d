/*
 * Keeps one SoftKeyboard per layout ID in a process-wide instance. Each entry freezes the skin
 * prefix and key radius current at its first request, and stays that way until clearKeyboardMap
 * empties the cache.
 */
package com.valmetia.imemodule.utils

import com.valmetia.imemodule.manager.SkinManager
import com.valmetia.imemodule.singleton.EnvironmentSingleton

/**
 * 加载软键盘：按布局ID缓存已加载的键盘，皮肤或设置改变后由 clearKeyboardMap 清空
 */
class KeyboardLoaderUtil private constructor() {

    data class SoftKeyboard(val layoutId: Int, val skinPrefix: String, val keyRadius: Int)

    private val keyboardMap = HashMap<Int, SoftKeyboard>()

    fun getSoftKeyboard(layoutId: Int): SoftKeyboard = keyboardMap.getOrPut(layoutId) {
        SoftKeyboard(layoutId, SkinManager.getActiveSkinPrefix(), EnvironmentSingleton.getInstance().keyRadius)
    }

    fun clearKeyboardMap() {
        keyboardMap.clear()
    }

    companion object {
        private val instance = KeyboardLoaderUtil()

        fun getInstance() = instance
    }
}
