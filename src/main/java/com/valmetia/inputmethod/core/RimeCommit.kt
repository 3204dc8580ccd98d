package com.valmetia.inputmethod.core

import unnamed.KeepClass

/**
 * Constructed without arguments, commitText is empty.
 */
@KeepClass
data class RimeCommit(val commitText: String = "") {

}
