/*
 * Carries one commit string, empty when constructed without an argument.
 */
package com.valmetia.inputmethod.core

import androidx.annotation.Keep

@Keep
data class RimeCommit(val commitText: String = "")
