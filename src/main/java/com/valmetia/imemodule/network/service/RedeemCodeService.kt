package com.valmetia.imemodule.network.service

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 兑换码服务
 */
interface RedeemCodeService {

    /**
     * 兑换码兑换
     * POST /api/redeem/code
     */
    @POST("api/redeem/code")
    fun redeemCode(@Body request: RedeemRequest): Call<RedeemResponse>
}
