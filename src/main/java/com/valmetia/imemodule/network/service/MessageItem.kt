package com.valmetia.imemodule.network.service

/**
 * 消息项
 */
data class MessageItem(
    val id: Long,
    val title: String = "",
    val preview: String = "",
    val messageType: String = "SYSTEM",
    val sendTime: String = "",
    val isRead: Boolean = false,
    val hasAction: Boolean = false
)
