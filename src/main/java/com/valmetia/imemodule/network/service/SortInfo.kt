/*
 * Sort flags inside PageableInfo; the defaults mark it unsorted and empty.
 */
package com.valmetia.imemodule.network.service

data class SortInfo(
    val empty: Boolean = true,
    val sorted: Boolean = false,
    val unsorted: Boolean = true
)
