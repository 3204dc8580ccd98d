package com.valmetia.imemodule.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * The OkHttp client for the hand-built requests; those add their own Authorization header.
 */
object ApiClient {

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun getOkHttpClient(): OkHttpClient = client
}
