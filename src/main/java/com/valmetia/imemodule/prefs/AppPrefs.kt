/*
 * Declares each setting as a ManagedPreference keyed in the default SharedPreferences. Each one is
 * recorded in the managed map, so stored changes reach the matching object. Categories are inner
 * classes. switch and int register a preference and queue a builder that creates its Preference
 * widget later, so widgets appear in declaration order. getInstance keeps one AppPrefs and builds
 * a new one when the default SharedPreferences object differs from the one it holds.
 */
package com.valmetia.imemodule.prefs

import android.content.Context
import android.content.SharedPreferences
import android.view.ContextThemeWrapper

import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat

import com.valmetia.imemodule.R
import com.valmetia.imemodule.application.ImeSdkApplication
import com.valmetia.imemodule.view.preference.ManagedPreference

/**
 * The app's settings, kept in the default SharedPreferences and grouped as the settings screens
 * show them. Each category builds its own screen with createUi.
 */
class AppPrefs private constructor(private val sharedPreferences: SharedPreferences) {

    /**
     * Maps each key to its preference. A later registration under the same key replaces the
     * earlier one, and only the newer one is notified.
     */
    private val managed = HashMap<String, ManagedPreference<*>>()

    /**
     * SharedPreferences holds its listeners weakly, so this one is kept as a field.
     */
    private val onSharedPreferenceChange =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key -> managed[key]?.notifyChange() }

    /**
     * Registered before the category fields below are built, so every later addition to managed is
     * covered. A change for a key not in managed, such as user_id, does nothing.
     */
    init {
        sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChange)
    }

    /**
     * Inner, so its helpers reach the outer sharedPreferences and managed map. Internal passes 0
     * as titleRes.
     */
    open inner class Category(@StringRes val titleRes: Int) {
        /**
         * Holds one builder per switch or int call, in call order. Each createUi run calls them
         * all and makes fresh widgets.
         */
        private val uiBuilders = mutableListOf<(Context) -> Preference>()

        /**
         * A summary of 0 leaves the switch without a summary.
         */
        protected fun switch(key: String, @StringRes title: Int, default: Boolean, @StringRes summary: Int = 0) =
            add(ManagedPreference.PBool(sharedPreferences, key, default), title) { context ->
                SwitchPreferenceCompat(context).apply { if (summary != 0) setSummary(summary) }
            }

        /**
         * min and max bound the seek bar, for example key_radius ranges from 0 to 30 with a
         * default of 8.
         */
        protected fun int(key: String, @StringRes title: Int, default: Int, min: Int, max: Int) =
            add(ManagedPreference.PInt(sharedPreferences, key, default), title) { context ->
                SeekBarPreference(context).apply {
                    this.min = min
                    this.max = max
                    showSeekBarValue = true
                }
            }

        /**
         * Registers the preference for change events at once but defers widget creation to
         * createUi. The widget takes pref.key, so it stores under the same key the
         * ManagedPreference reads.
         */
        private fun <P : ManagedPreference<*>> add(pref: P, @StringRes title: Int, create: (Context) -> Preference): P {
            managed[pref.key] = pref
            uiBuilders += { context ->
                create(context).apply {
                    key = pref.key
                    setTitle(title)
                    // Lets the widget show the ManagedPreference default while nothing is stored
                    // under the key.
                    setDefaultValue(pref.defaultValue)
                    isIconSpaceReserved = false
                }
            }
            return pref
        }

        /**
         * Adds this category's preferences to the screen, styled by the preference theme whatever
         * theme the screen's context carries.
         */
        fun createUi(screen: PreferenceScreen) {
            val context = ContextThemeWrapper(screen.context, androidx.preference.R.style.PreferenceThemeOverlay)
            uiBuilders.forEach { screen.addPreference(it(context)) }
        }
    }

    /**
     * Registers its preference in managed directly rather than through add. It queues no builder,
     * so createUi on it adds nothing to the screen.
     */
    inner class Internal : Category(0) {
        val activeSkinPrefix = ManagedPreference.PString(sharedPreferences, "active_skin_prefix", "")
            .also { managed[it.key] = it }
    }

    inner class Other : Category(R.string.setting_ime_other) {
        val imeHideIcon = switch("ime_hide_icon", R.string.ime_hide_icon, false, R.string.ime_hide_icon_tips)
    }

    inner class KeyboardSetting : Category(R.string.setting_ime_keyboard) {
        val mnemonicShow = switch("keyboard_mnemonic_show", R.string.keyboard_mnemonic_show, false)
        val symbolShow = switch("keyboard_symbol_show", R.string.keyboard_symbol_show, true)
        val fontBold = switch("keyboard_font_bold", R.string.keyboard_font_bold, false)
        val keyBorder = switch("key_border", R.string.key_border, true)
        val keyRadius = int("key_radius", R.string.key_radius, 8, 0, 30)
        val spaceSwipeMoveCursor = switch("space_swipe_move_cursor", R.string.space_swipe_move_cursor, true)
    }

    inner class Clipboard : Category(R.string.clipboard) {
        val listening = switch("clipboard_listening", R.string.clipboard_listening, true)
        val suggestion = switch("clipboard_suggestion", R.string.clipboard_suggestion, true)
        val suggestionTimeout = int("clipboard_suggestion_timeout", R.string.clipboard_suggestion_timeout, 60, 10, 300)
        val limit = int("clipboard_limit", R.string.clipboard_limit, 100, 10, 500)
        val compactMode = switch("clipboard_layout_compact_mode", R.string.clipboard_layout_compact_mode, false)
    }

    inner class Input : Category(R.string.setting_ime_input) {
        val chineseAssociation = switch("chinese_association", R.string.chinese_association, true)
        val jianFan = switch("setting_jian_fan", R.string.setting_jian_fan, false)
        val emojiInput = switch("emoji_input", R.string.emoji_input, true)
        val symbolPairInput = switch("symbol_pair_input", R.string.symbol_pair_input, true)
    }

    inner class KeyboardFeedback : Category(R.string.keyboard_feedback) {
        val vibrationAmplitude = int("button_vibration_amplitude", R.string.button_vibration_amplitude, 0, 0, 100)
        val soundVolume = int("button_sound_volume", R.string.button_sound_volume, 0, 0, 100)
    }

    inner class Handwriting : Category(R.string.ime_settings_handwriting) {
        val paintThickness = int("paint_thickness", R.string.paint_thickness, 8, 1, 20)
    }

    /**
     * The voice page has no options of its own yet.
     */
    inner class Voice : Category(R.string.ime_settings_voice)

    /**
     * Categories are built in this order, and each one's preferences enter managed as it is
     * constructed.
     */
    val internal = Internal()
    val other = Other()
    val keyboardSetting = KeyboardSetting()
    val clipboard = Clipboard()
    val input = Input()
    val keyboardFeedback = KeyboardFeedback()
    val handwriting = Handwriting()
    val voice = Voice()

    /**
     * Read straight from SharedPreferences, with no ManagedPreference and so no change
     * notification; 0 when user_id is not stored.
     */
    val userId: Int
        get() = sharedPreferences.getInt("user_id", 0)

    companion object {
        // Read and written only inside the synchronized getInstance.
        private var instance: AppPrefs? = null

        /**
         * One instance per SharedPreferences of the running application.
         */
        @Synchronized
        fun getInstance(): AppPrefs {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ImeSdkApplication.context)
            // An identity check: any other SharedPreferences object gets a fresh AppPrefs, whose
            // categories register again on it.
            return instance?.takeIf { it.sharedPreferences === prefs } ?: AppPrefs(prefs).also { instance = it }
        }
    }
}
