/*
 * Shows a list of announcements as RecyclerView cards, each with a title, content, optional date,
 * avatar and optional cover image. The ListAdapter diffs submitted lists with
 * AnnouncementDiffCallback, so only changed rows are rebound. onBindViewHolder hands each item and
 * the adapter's single date formatter to AnnouncementViewHolder.bind, which fills the views. The
 * item whose id is 999 gets special treatment: its publishDate is used instead of createdAt, and
 * tapping the card or its local cover opens a full-width image dialog. Cover images come either
 * from a drawable named after a "local:" prefix or from OSSImageLoader for any other key.
 */
package com.valmetia.imemodule.adapter

import android.app.Dialog
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.network.model.Announcement
import com.valmetia.imemodule.utils.OSSImageLoader
import com.valmetia.imemodule.utils.ThemeUtils
import java.text.SimpleDateFormat
import java.util.Locale

class AnnouncementAdapter : ListAdapter<Announcement, AnnouncementAdapter.AnnouncementViewHolder>(AnnouncementDiffCallback()) {
    /**
     * One formatter is shared by every bind call; the pattern gives a four-digit year, two-digit
     * month and two-digit day, each followed by its Chinese marker character.
     */
    private val dateFormatter = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnnouncementViewHolder {
        // Inflates through ThemeUtils' inflater rather than the parent's own, so the card layout
        // is built with whatever theme that inflater applies.
        val view = ThemeUtils.getMaterialLayoutInflater(parent.context)
            .inflate(R.layout.item_announcement_card, parent, false)
        return AnnouncementViewHolder(view)
    }

    override fun onBindViewHolder(holder: AnnouncementViewHolder, position: Int) {
        val announcement = getItem(position)
        holder.bind(announcement, dateFormatter)
    }

    class AnnouncementDiffCallback : DiffUtil.ItemCallback<Announcement>() {
        override fun areItemsTheSame(oldItem: Announcement, newItem: Announcement): Boolean {
            // Rows count as the same item when ids match, so a reordered list moves rows instead
            // of recreating them.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Announcement, newItem: Announcement): Boolean {
            // Uses Announcement's equals, so an item with an unchanged id but changed fields is
            // rebound in place.
            return oldItem == newItem
        }
    }

    class AnnouncementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.announcement_title)
        private val contentTextView: TextView = itemView.findViewById(R.id.announcement_content)
        private val dateTextView: TextView = itemView.findViewById(R.id.announcement_date)
        private val coverImageView: ImageView = itemView.findViewById(R.id.announcement_cover)
        private val avatarImageView: ImageView = itemView.findViewById(R.id.announcement_avatar)
        private val headerLayout: RelativeLayout = itemView.findViewById(R.id.announcement_header)

        fun bind(announcement: Announcement, dateFormatter: SimpleDateFormat) {
            try {
                titleTextView.text = announcement.title
                contentTextView.text = announcement.content
                
                // 显示时间 - 对于硬编码公告使用其发布日期
                val dateToShow = if (announcement.id == 999) {
                    // 对于硬编码公告，使用发布日期
                    announcement.publishDate
                } else {
                    announcement.createdAt
                }
                
                // A null date leaves the text empty and hides the view below, so no blank line
                // takes space in the card.
                dateTextView.text = dateToShow?.let { dateFormatter.format(it) } ?: ""
                dateTextView.visibility = if (dateToShow != null) View.VISIBLE else View.GONE

                // налаштування заголовку/аватару
                headerLayout.visibility = View.VISIBLE
                if (announcement.id == 999) {
                    avatarImageView.setImageResource(R.drawable.default_avatar)
                    
                } else {
                    avatarImageView.setImageResource(R.drawable.default_avatar)
                }
                
                // 设置点击事件 - 对于硬编码公告点击显示图片对话框
                val isHardcodedAnnouncement = announcement.id == 999
                // The listener is set on every bind because holders are recycled; for ids other
                // than 999 the tap does nothing.
                itemView.setOnClickListener {
                    if (isHardcodedAnnouncement) {
                        // 显示公告图片对话框
                        showAnnouncementImageDialog()
                    }
                }

                // A null coverImage hides the cover entirely; any non-null key is handled as a
                // local drawable or an OSS object.
                val objectKey = announcement.coverImage
                if (objectKey != null) {
                    coverImageView.visibility = View.VISIBLE
                    
                    // 检查是否是本地资源
                    if (objectKey.startsWith("local:")) {
                        // 本地资源处理
                        val resourceName = objectKey.substringAfter("local:")
                        // Looks up the drawable by name in this app's package. For example,
                        // "local:banner" gives the name "banner", and getIdentifier returns 0 when
                        // no such drawable exists.
                        val resourceId = itemView.context.resources.getIdentifier(
                            resourceName, "drawable", itemView.context.packageName
                        )
                        
                        if (resourceId != 0) {
                            coverImageView.setImageResource(resourceId)
                            // 为封面图片也添加点击功能
                            coverImageView.setOnClickListener {
                                if (isHardcodedAnnouncement) {
                                    showAnnouncementImageDialog()
                                }
                            }
                        } else {
                            // A missing local drawable hides the cover instead of showing an empty
                            // image area.
                            coverImageView.visibility = View.GONE
                            Log.e("AnnouncementAdapter", "找不到本地资源: $resourceName")
                        }
                    } else {
                        // 在线图片处理
                        OSSImageLoader.loadImage(
                            itemView.context, 
                            objectKey, 
                            coverImageView, 
                            R.drawable.default_splash_image, 
                            R.drawable.default_splash_image
                        )
                        // OSS图片点击不做处理
                        coverImageView.setOnClickListener { }
                    }
                } else {
                    // Hiding the cover is needed here too, since a recycled holder may still show
                    // an earlier item's image.
                    coverImageView.visibility = View.GONE
                }
            } catch (e: Exception) {
                // 防止任何绑定错误导致应用崩溃
                Log.e("AnnouncementAdapter", "Error binding announcement: ${e.message}")
            }
        }

        /**
         * 显示公告图片对话框
         */
        private fun showAnnouncementImageDialog() {
            val context = itemView.context
            // The translucent, untitled theme lets the dialog float over the list without a title
            // bar.
            val dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
            dialog.setContentView(R.layout.dialog_announcement_image)

            // The window can be null, hence the safe calls. For example, a 1080-pixel-wide screen
            // gives a dialog 1026 pixels wide.
            val window = dialog.window
            // 宽度按屏幕宽度比例设置
            window?.setLayout(
                (context.resources.displayMetrics.widthPixels * 0.95).toInt(), // 95% 的屏幕宽度
                WindowManager.LayoutParams.WRAP_CONTENT // 自动调整高度
            )

            // 设置背景透明
            window?.setBackgroundDrawableResource(android.R.color.transparent)

            // 设置关闭按钮点击事件
            val closeButton = dialog.findViewById<ImageView>(R.id.dialog_close_button)
            // Both the close button and the image dismiss the same dialog, so either tap closes
            // it.
            closeButton.setOnClickListener {
                dialog.dismiss()
            }

            // 点击图片也可以关闭对话框
            val announcementImage = dialog.findViewById<ImageView>(R.id.dialog_announcement_image)
            // The picture comes from the dialog layout itself; nothing from the announcement is
            // passed into the dialog.
            announcementImage.setOnClickListener {
                dialog.dismiss()
            }

            // 显示对话框
            dialog.show()
        }
    }
}
