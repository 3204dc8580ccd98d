/*
 * Turns one pinyin letter into its lx17 key letter through a fixed table in which several letters
 * share one key.
 */
package com.valmetia.inputmethod.util

/**
 *  convert the full pinyin to the lx17 key
 */
object LX17PinYinUtils {
    private val lx17KeyMap = mapOf(
        'a' to "h",      'p' to "h",     'h' to "h",
        'b' to "b",
        'c' to "f",      'f' to "f",
        'd' to "d",      'u' to "d",
        'e' to "w",
        'g' to "g",
        'i' to "j",      'j' to "j",     'k' to "j",
        'l' to "l",
        'm' to "m",      's' to "m",
        'n' to "n",      'r' to "n",
        'o' to "x",      'v' to "x",     'x' to "x",
        'q' to "q",
        't' to "t",
        'w' to "w",      'z' to "w",     
        'y' to "y"
    )

    fun pinyin2Lx17Key(pinyin: Char): String {
        // Characters without an entry come back as themselves, so 'z' gives "w" but uppercase 'Z'
        // or a digit is returned unchanged.
        return lx17KeyMap[pinyin]?:pinyin.toString()
    }
}
