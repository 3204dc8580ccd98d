/*
 * Builds a lookup from a key code plus a key state to the icon drawn on that key. Each map key is
 * Objects.hash(code, state), so callers must hash the same pair to find an icon. An absent pair
 * gives null, and a present entry can also be null when ContextCompat.getDrawable finds nothing.
 * All drawables load together on first access to the map, from ImeSdkApplication.context, which
 * must already be set by then.
 */
package com.valmetia.imemodule.keyboard

import android.graphics.drawable.Drawable
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP

import androidx.core.content.ContextCompat

import com.valmetia.imemodule.R
import com.valmetia.imemodule.application.ImeSdkApplication

import java.util.Objects

/**
 * Objects.hash(a, b) works out to 961 + 31 * a + b; for example (-1, 0) gives 930, and
 * (KEYCODE_DPAD_UP, which is 19, 0) gives 961 + 589 = 1550. Every state here is below 31 and every
 * code differs, so no two entries share a key. A state of 31 or more could coincide with a
 * neighbouring code's key, and mapOf would then keep only the later entry. Each Drawable instance
 * is shared by every lookup, so changing its bounds or tint without mutate() changes it for all
 * users.
 */
val keyIconRecords: Map<Int, Drawable?> = mapOf(
// shift键：0/3=关闭，1/4=开启，2/5=锁定
    Objects.hash(-1, 0) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.shift_off_0_icon),
    Objects.hash(-1, 1) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.shift_on_1_icon),
    Objects.hash(-1, 2) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.shift_lock_2_icon),
    Objects.hash(-1, 3) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.shift_off_3_icon),
    Objects.hash(-1, 4) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.shift_on_4_icon),
    Objects.hash(-1, 5) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.shift_lock_5_icon),

    // 语言切换键：0=中文，1=英文
    Objects.hash(-2, 0) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.sdk_skb_key_input_mode_cn_icon),
    Objects.hash(-2, 1) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.sdk_skb_key_input_mode_en_icon),

    // 表情键：0=默认
    Objects.hash(-4, 0) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.ic_menu_emoji),

    // 空格键：0=默认
    Objects.hash(62, 0) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.sdk_skb_key_space_icon),

    // 回车键：0=默认
    Objects.hash(66, 0) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.sdk_skb_key_enter_icon),

    // 删除键：0=默认
    Objects.hash(67, 0) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.sdk_skb_key_delete_icon),

    // 光标切换键：0=默认
    Objects.hash(-7, 0) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.ic_menu_cursor_icon),
    // 光标控制按钮：0=默认
    Objects.hash(KEYCODE_DPAD_LEFT, 0) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.skb_key_cursor_left_icon),
    Objects.hash(KEYCODE_DPAD_RIGHT, 0) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.skb_key_cursor_right_icon),
    Objects.hash(KEYCODE_DPAD_UP, 0) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.skb_key_cursor_up_icon),
    Objects.hash(KEYCODE_DPAD_DOWN, 0) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.skb_key_cursor_down_icon),
    Objects.hash(-23, 0) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.skb_key_cursor_start_icon),
    Objects.hash(-24, 0) to ContextCompat.getDrawable(ImeSdkApplication.context, R.drawable.skb_key_cursor_end_icon)
)
