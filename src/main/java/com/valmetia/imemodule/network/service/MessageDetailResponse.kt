package com.valmetia.imemodule.network.service

/**
 * 消息详情响应数据类
 */
data class MessageDetailResponse(
    /**
     * 消息ID
     */
    val id: Long,
    
    /**
     * 消息标题
     */
    val title: String = "",
    
    /**
     * 消息内容
     */
    val content: String = "",
    
    /**
     * 消息类型
     */
    val messageType: String = "SYSTEM",
    
    /**
     * 发送时间
     */
    val sendTime: String = "",
    
    /**
     * 过期时间
     */
    val expiryTime: String? = null,
    
    /**
     * 发送者ID
     */
    val senderId: Long? = null,
    
    /**
     * 发送者名称
     */
    val senderName: String? = null,
    
    /**
     * 接收者ID
     */
    val recipientId: Long? = null,
    
    /**
     * 接收者名称
     */
    val recipientName: String? = null,
    
    /**
     * 是否已读
     */
    val isRead: Boolean = false,
    
    /**
     * 操作链接URL
     */
    val actionUrl: String? = null
)
