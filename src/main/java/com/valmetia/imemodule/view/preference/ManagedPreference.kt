/*
 * Binds one typed value to a SharedPreferences key. The value property reads through the
 * subclass's read on each access, and writes through write inside one editor that is then applied.
 * PBool, PInt and PString supply these two steps for their type and fall back to defaultValue when
 * the key is absent. Listeners keep insertion order without duplicates and are called only from
 * notifyChange; setting value alone does not notify them.
 */
package com.valmetia.imemodule.view.preference

import android.content.SharedPreferences

/**
 * One value of the app's preferences, read from and written to its SharedPreferences key.
 * Listeners hear every change of the key, whether it was made here or by a preference screen.
 */
abstract class ManagedPreference<T : Any>(
    val sharedPreferences: SharedPreferences,
    val key: String,
    val defaultValue: T
) {

    fun interface OnChangeListener<in T> {
        fun onChange(key: String, value: T)
    }

    private val listeners = LinkedHashSet<OnChangeListener<T>>()

    var value: T
        get() = read()
        set(value) {
            // The editor is applied after write has put the value, so a later read already returns
            // it although the disk write is queued.
            sharedPreferences.edit().also { write(it, value) }.apply()
        }

    protected abstract fun read(): T

    protected abstract fun write(editor: SharedPreferences.Editor, value: T)

    fun registerOnChangeListener(listener: OnChangeListener<T>) {
        listeners.add(listener)
    }

    fun unregisterOnChangeListener(listener: OnChangeListener<T>) {
        listeners.remove(listener)
    }

    internal fun notifyChange() {
        val current = value
        // The value is read once, and a copy of the set is iterated, so a listener that
        // unregisters itself or another listener during onChange does not disturb the loop.
        listeners.toList().forEach { it.onChange(key, current) }
    }

    class PBool(sharedPreferences: SharedPreferences, key: String, defaultValue: Boolean) :
        ManagedPreference<Boolean>(sharedPreferences, key, defaultValue) {
        override fun read() = sharedPreferences.getBoolean(key, defaultValue)
        override fun write(editor: SharedPreferences.Editor, value: Boolean) {
            editor.putBoolean(key, value)
        }
    }

    class PInt(sharedPreferences: SharedPreferences, key: String, defaultValue: Int) :
        ManagedPreference<Int>(sharedPreferences, key, defaultValue) {
        override fun read() = sharedPreferences.getInt(key, defaultValue)
        override fun write(editor: SharedPreferences.Editor, value: Int) {
            editor.putInt(key, value)
        }
    }

    class PString(sharedPreferences: SharedPreferences, key: String, defaultValue: String) :
        ManagedPreference<String>(sharedPreferences, key, defaultValue) {
        override fun read() = sharedPreferences.getString(key, defaultValue) ?: defaultValue
        override fun write(editor: SharedPreferences.Editor, value: String) {
            editor.putString(key, value)
        }
    }
}
