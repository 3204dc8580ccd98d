package com.valmetia.imemodule.network.service

/**
 * 标记为已读响应数据类
 */
data class MarkReadResponse(
    /**
     * 操作结果
     */
    val success: Boolean,
    
    /**
     * 响应消息
     */
    val message: String
)
