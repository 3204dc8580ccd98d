/*
 * Pairs a schema id with a name that defaults to empty.
 */
package com.valmetia.inputmethod.core

import androidx.annotation.Keep

@Keep
data class SchemaItem(val id: String, val name: String = "")
