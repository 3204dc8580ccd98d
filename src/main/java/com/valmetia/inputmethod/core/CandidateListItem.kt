/*
 * One candidate: its text plus a comment, both reassignable after creation.
 */
package com.valmetia.inputmethod.core

import androidx.annotation.Keep

@Keep
data class CandidateListItem(var comment: String, var text: String)
