package com.valmetia.inputmethod.core

import androidx.annotation.Keep as KeepClass

/**
 * Both fields are mutable, so equality and hash change after edits.
 */
@KeepClass
data class CandidateListItem(var comment: String, var text: String)
