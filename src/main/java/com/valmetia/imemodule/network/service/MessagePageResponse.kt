package com.valmetia.imemodule.network.service

/**
 * 分页消息响应
 */
data class MessagePageResponse(
    val content: List<MessageItem> = emptyList(),
    val pageable: PageableInfo? = null,
    val last: Boolean = true,
    val totalElements: Int = 0,
    val totalPages: Int = 0,
    val first: Boolean = true,
    val size: Int = 0,
    val number: Int = 0,
    val numberOfElements: Int = 0,
    val empty: Boolean = true
)
