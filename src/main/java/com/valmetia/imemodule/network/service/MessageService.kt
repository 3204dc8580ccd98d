package com.valmetia.imemodule.network.service

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 消息中心服务
 * 获取用户消息通知、标记已读
 */
interface MessageService {

    /**
     * 获取消息列表（分页）
     * GET /api/messages?page={page}&size={size}
     */
    @GET("/api/messages")
    fun getMessages(
        @Query("page") page: Int,
        @Query("size") size: Int
    ): Call<MessagePageResponse>

    /**
     * 标记消息已读
     * POST /api/messages/{id}/read
     */
    @POST("/api/messages/{id}/read")
    fun markMessageAsRead(
        @Path("id") id: Long
    ): Call<MarkReadResponse>

    /**
     * 获取消息详情
     * GET /api/messages/{id}
     */
    @GET("/api/messages/{id}")
    fun getMessageDetail(
        @Path("id") id: Long
    ): Call<MessageDetailResponse>
}
