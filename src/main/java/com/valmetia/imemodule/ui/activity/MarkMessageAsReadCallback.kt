package com.valmetia.imemodule.ui.activity

import android.util.Log

import com.valmetia.imemodule.network.service.MarkReadResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Failures are only logged with no user feedback. The message list is refreshed only after a
 * successful mark.
 */
internal class MarkMessageAsReadCallback(
    private val messageId: Long,
    private val activity: SettingsActivity
) : Callback<MarkReadResponse> {
    override fun onResponse(call: Call<MarkReadResponse>, response: Response<MarkReadResponse>) {
        // Success depends only on the HTTP status. The response body is never read.
        if (response.isSuccessful) {
            Log.d("SettingsActivity", "服务器消息已标记为已读: $messageId")
            activity.refreshMessagesFromServer()
        } else {
            Log.e("SettingsActivity", "标记消息已读失败: ${response.code()}")
        }
    }

    override fun onFailure(call: Call<MarkReadResponse>, t: Throwable) {
        Log.e("SettingsActivity", "标记消息已读请求失败", t)
    }
}
