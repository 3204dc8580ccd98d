/*
 * Binds a list of SkinItem into store cards that show the cover, the name and a user-count line,
 * while hiding the price and purchase controls on every bind. A tap on a card passes the skin and
 * its bound position to the item click listener registered through the setter. Listeners are read
 * at click time, so registering one after binding still takes effect.
 */
package com.valmetia.imemodule.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valmetia.imemodule.R
import com.valmetia.imemodule.entity.SkinItem

class StoreAdapter(private val items: List<SkinItem>) : RecyclerView.Adapter<StoreAdapter.ViewHolder>() {

    private var itemClickListener: OnItemClickListener? = null
    private var purchaseClickListener: OnPurchaseClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(skinItem: SkinItem, position: Int)
    }

    interface OnPurchaseClickListener {
        fun onPurchaseClick(skinItem: SkinItem, position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.itemClickListener = listener
    }

    fun setOnPurchaseClickListener(listener: OnPurchaseClickListener) {
        this.purchaseClickListener = listener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val previewImage: ImageView = view.findViewById(R.id.imageView_skin_preview)
        val skinName: TextView = view.findViewById(R.id.textView_skin_name)
        val userCount: TextView = view.findViewById(R.id.textView_user_count)
        val price: TextView = view.findViewById(R.id.textView_price)
        val purchaseOverlay: FrameLayout = view.findViewById(R.id.layout_purchase_overlay)
        val purchaseButton: Button = view.findViewById(R.id.button_purchase)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_store_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val skinItem = items[position]
        val context = holder.itemView.context

        // 设置预览图片
        holder.previewImage.setImageResource(skinItem.coverResId)

        // 设置皮肤名称
        holder.skinName.text = skinItem.name

        // 显示用户数量
        holder.userCount.visibility = View.VISIBLE
        // Visibility is set explicitly on every bind because recycled holders keep whatever state
        // the previous item left.
        holder.price.visibility = View.GONE

        // A count of 0 or less falls back to the no-users text, while 12, for example, fills the
        // count format string with 12.
        if (skinItem.userCount > 0) {
            holder.userCount.text = context.getString(R.string.skin_user_count, skinItem.userCount)
        } else {
            holder.userCount.text = context.getString(R.string.skin_no_users)
        }

        // 隐藏购买相关UI
        holder.purchaseOverlay.visibility = View.GONE
        // Both purchase views are hidden for every item, whatever its purchase state.
        holder.purchaseButton.visibility = View.GONE

        // 设置点击监听器
        holder.itemView.setOnClickListener {
            // If no listener is registered, the tap is ignored.
            itemClickListener?.onItemClick(skinItem, position)
        }
    }

    override fun getItemCount(): Int = items.size
}
