/*
 * Declares a Retrofit endpoint that posts a feedback request as the JSON body, returning an
 * untyped call.
 */
package com.valmetia.imemodule.network.service

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 反馈接口
 * 用于提交反馈
 */
interface FeedbackService {
    /**
     * The relative path resolves against the Retrofit instance's base URL.
     */
    @POST("api/feedback")
    fun submitFeedback(
        @Body feedbackRequest: FeedbackRequest
    ): Call<Any>
}
