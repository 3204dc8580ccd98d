package com.valmetia.imemodule.ui.activity

import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.valmetia.imemodule.network.service.MessageDetailResponse
import com.valmetia.imemodule.network.service.MessageItem

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every path dismisses the loading dialog. A null body, HTTP error or network failure falls back
 * to showing the list item itself.
 */
internal class ShowMessageDetailCallback(
    private val loadingDialog: AlertDialog,
    private val activity: SettingsActivity,
    private val message: MessageItem
) : Callback<MessageDetailResponse> {
    override fun onResponse(call: Call<MessageDetailResponse>, response: Response<MessageDetailResponse>) {
        loadingDialog.dismiss()

        if (response.isSuccessful) {
            val messageDetail = response.body()
            if (messageDetail != null) {
                // 显示消息详情
                activity.showMessageDetailContent(messageDetail)
                // 标记消息为已读（如果它还没有被标记为已读）
                if (!message.isRead) {
                    activity.markMessageAsRead(message.id)
                } else {
                    // 如果消息已经标记为已读，只需刷新消息列表
                    activity.refreshMessagesFromServer()
                }
            } else {
                activity.showMessageDetailFallback(message)
            }
        } else {
            Log.e("SettingsActivity", "获取消息详情失败: ${response.code()}")
            activity.showMessageDetailFallback(message)
        }
    }

    override fun onFailure(call: Call<MessageDetailResponse>, t: Throwable) {
        loadingDialog.dismiss()
        Log.e("SettingsActivity", "获取消息详情失败", t)
        activity.showMessageDetailFallback(message)
    }
}
