/*
 * Each call starts its own thread for the blocking payV2 call and posts the outcome to the main
 * thread. Status "9000" maps to success, "6001" to cancel, and anything else to failure. Exactly
 * one callback method runs per call.
 */
package com.valmetia.imemodule.payment

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.alipay.sdk.app.PayTask

/**
 * 支付宝支付：在后台线程调用支付宝SDK，结果回到主线程交给回调
 */
object AlipayService {

    interface PayCallback {
        fun onPaySuccess()
        fun onPayFailed(errorMsg: String)
        fun onPayCancelled()
    }

    private const val RESULT_SUCCESS = "9000"
    private const val RESULT_CANCELLED = "6001"

    fun payWithAlipay(activity: Activity, orderInfo: String, callback: PayCallback) {
        // Created per call; posting through it lets the callback touch views.
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            // A thrown exception becomes a map holding only memo. Its status is then null, so the
            // failure branch reports the exception message.
            val result: Map<String, String?> = try {
                PayTask(activity).payV2(orderInfo, true) ?: emptyMap()
            } catch (e: Exception) {
                mapOf("memo" to (e.message ?: e.javaClass.simpleName))
            }
            val status = result["resultStatus"]
            mainHandler.post {
                when (status) {
                    RESULT_SUCCESS -> callback.onPaySuccess()
                    RESULT_CANCELLED -> callback.onPayCancelled()
                    else -> callback.onPayFailed(result["memo"]?.takeIf { it.isNotEmpty() } ?: "resultStatus=$status")
                }
            }
        }.start()
    }
}
