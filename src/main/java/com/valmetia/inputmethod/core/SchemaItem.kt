package com.valmetia.inputmethod.core

import androidx.annotation.Keep as KeepClass

/**
 * Equality compares id and name together; name defaults to empty.
 */
@KeepClass
data class SchemaItem(val id: String, val name: String = "")
