package com.valmetia.imemodule.network.service

/**
 * 反馈请求
 */
data class FeedbackRequest(
    val content: String
)
