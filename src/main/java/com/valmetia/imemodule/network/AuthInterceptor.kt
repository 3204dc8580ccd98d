package com.valmetia.imemodule.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Authorization: Bearer <token>` to every request while a token is set; an empty token
 * sends requests without it.
 */
class AuthInterceptor : Interceptor {

    @Volatile
    private var token: String = ""

    fun setToken(token: String) {
        this.token = token
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val current = token
        val request = chain.request()
        if (current.isEmpty()) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $current").build())
    }
}
