/*
 * Paging metadata nested in MessagePageResponse; defaults describe page zero of ten items.
 */
package com.valmetia.imemodule.network.service

data class PageableInfo(
    val sort: SortInfo? = null,
    val offset: Int = 0,
    val pageNumber: Int = 0,
    val pageSize: Int = 10,
    val unpaged: Boolean = false,
    val paged: Boolean = true
)
