package com.valmetia.inputmethod.core

import androidx.annotation.Keep as KeepClass

/**
 * Constructed without arguments, commitText is empty.
 */
@KeepClass
data class RimeCommit(val commitText: String = "") {

}
