package com.valmetia.inputmethod.core

import unnamed.KeepClass

/**
 * Equality compares id and name together; name defaults to empty.
 */
@KeepClass
data class SchemaItem(val id: String, val name: String = "")
