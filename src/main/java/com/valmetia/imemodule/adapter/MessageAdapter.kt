/*
 * Displays MessageItem rows in a RecyclerView, backed by one mutable list that every method reads
 * and writes. updateMessages replaces the list and addMessages appends to it, and both notify the
 * RecyclerView themselves. markAsRead swaps in a read copy of one item but sends no notification,
 * so the caller must refresh the position it returns. Each holder shows the title, preview,
 * reformatted send time and unread dot, and passes the item at its current position to onItemClick
 * when tapped.
 */
package com.valmetia.imemodule.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valmetia.imemodule.R
import com.valmetia.imemodule.network.service.MessageItem

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 消息列表适配器
 */
class MessageAdapter(
    private val messages: MutableList<MessageItem> = mutableListOf(),
    private val onItemClick: (MessageItem) -> Unit
) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    /**
     * 更新消息列表
     */
    fun updateMessages(newMessages: List<MessageItem>) {
        // Clearing then refilling keeps the list instance the adapter was built with, and
        // notifyDataSetChanged rebinds every visible row.
        messages.clear()
        messages.addAll(newMessages)
        notifyDataSetChanged()
    }

    /**
     * 添加消息
     */
    fun addMessages(moreMessages: List<MessageItem>) {
        // The old size is where the new items start: with 10 items and 5 added, rows 10 to 14 are
        // reported as inserted.
        val startPosition = messages.size
        messages.addAll(moreMessages)
        notifyItemRangeInserted(startPosition, moreMessages.size)
    }

    /**
     * 将消息标记为已读
     * @param messageId 消息ID
     * @return 消息位置索引，如果未找到消息则返回-1
     */
    fun markAsRead(messageId: Long): Int {
        // Only the first item with this id is updated, and no match goes straight to the -1
        // return.
        val position = messages.indexOfFirst { it.id == messageId }
        if (position != -1) {
            val message = messages[position]
            try {
                // 创建一个新的MessageItem实例而不是修改现有实例
                val updatedMessage = MessageItem(
                    id = message.id,
                    title = message.title ?: "",
                    preview = message.preview ?: "",
                    messageType = message.messageType ?: "UNKNOWN",
                    sendTime = message.sendTime ?: "",
                    isRead = true, // 设置为已读
                    hasAction = message.hasAction
                )
                // In the copy, null text fields become empty strings or UNKNOWN. No notify call is
                // made here, so the row keeps its unread dot until the caller rebinds the returned
                // position.
                messages[position] = updatedMessage
                return position
            } catch (e: Exception) {
                Log.e("MessageAdapter", "更新消息已读状态异常: ${e.message}")
            }
        }
        return -1
    }


    /**
     * 检查是否有未读消息
     */
    fun hasUnreadMessages(): Boolean {
        return messages.any { !it.isRead }
    }

    /**
     * 获取当前消息列表
     */
    fun getMessages(): List<MessageItem> {
        // Returns a snapshot copy, so later changes to the adapter's list do not show up in it.
        return messages.toList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_message, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(messages[position])
    }

    override fun getItemCount(): Int = messages.size

    inner class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvTitle: TextView = view.findViewById(R.id.tv_message_title)
        private val tvPreview: TextView = view.findViewById(R.id.tv_message_preview)
        private val tvTime: TextView = view.findViewById(R.id.tv_message_time)
        private val unreadIndicator: View = view.findViewById(R.id.unread_indicator)

        init {
            // 设置点击事件
            itemView.setOnClickListener {
                // The position is read at click time, so the callback gets the item stored there
                // now, including a copy placed by markAsRead. NO_POSITION is skipped.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(messages[position])
                }
            }
        }

        /**
         * 绑定数据到视图
         */
        fun bind(message: MessageItem) {
            // 设置标题和预览
            tvTitle.text = message.title ?: ""
            tvPreview.text = message.preview ?: ""
            
            // 格式化时间显示
            try {
                val dateStr = message.sendTime ?: ""
                // 尝试多种日期格式解析
                var date: Date? = null
                
                // 首先尝试标准ISO格式
                try {
                    // The ISO pattern with milliseconds and a zone offset is tried first. A string
                    // that fails to parse throws and falls through to the plain date-time pattern.
                    val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault())
                    date = inputFormat.parse(dateStr)
                } catch (e: Exception) {
                    // 如果标准格式解析失败，尝试其他格式
                    try {
                        val alternateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        date = alternateFormat.parse(dateStr)
                    } catch (e2: Exception) {
                        // 如果都失败，使用原始字符串
                        date = null
                    }
                }
                
                if (date != null) {
                    // Parsed times show only month-day and hour-minute. Empty or unmatched strings
                    // are shown as they are.
                    val outputFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                    tvTime.text = outputFormat.format(date)
                } else {
                    // 如果无法解析，显示原始时间字符串
                    tvTime.text = dateStr
                }
            } catch (e: Exception) {
                // 如果时间格式有问题，显示原始字符串
                tvTime.text = message.sendTime ?: ""
            }
             
            // 设置未读指示器
            if (message.isRead) {
                // Both branches set visibility because recycled holders keep the state of their
                // previous item.
                unreadIndicator.visibility = View.GONE
            } else {
                unreadIndicator.visibility = View.VISIBLE
            }
        }
    }
}
