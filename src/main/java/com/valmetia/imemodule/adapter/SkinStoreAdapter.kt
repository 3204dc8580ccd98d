/*
 * Displays skin cards from a fixed list, each showing a cover image and a name, and routes taps by
 * ownership. Purchased or default skins go to the click callback with the bound position, and any
 * other skin launches the settings activity with a store-navigation extra. After each bind it also
 * logs the card's and preview's measured sizes in px and dp, once per bind.
 */
package com.valmetia.imemodule.adapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valmetia.imemodule.R
import com.valmetia.imemodule.entity.SkinItem

class SkinStoreAdapter(
    private val context: Context,
    private val skinItems: List<SkinItem>
) : RecyclerView.Adapter<SkinStoreAdapter.SkinViewHolder>() {

    /**
     * Stays null until the setter is called, and taps on owned skins do nothing until then.
     */
    private var onItemClickListener: ((Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        this.onItemClickListener = listener
    }

    class SkinViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val skinPreview: ImageView = itemView.findViewById(R.id.skin_preview)
        val skinName: TextView = itemView.findViewById(R.id.skin_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkinViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_skin_card, parent, false)
        return SkinViewHolder(view)
    }

    override fun onBindViewHolder(holder: SkinViewHolder, position: Int) {
        val skinItem = skinItems[position]

        // 设置数据
        holder.skinPreview.setImageResource(skinItem.coverResId)
        holder.skinName.text = skinItem.name

        // 设置点击监听器
        holder.itemView.setOnClickListener {
            // Default skins count as owned even if isPurchased is false, so they never open the
            // store.
            if (skinItem.isPurchased || skinItem.isDefault) {
                // 已购买或默认皮肤，直接应用
                onItemClickListener?.invoke(position)
            } else {
                // 未购买，跳转到皮肤商店
                openSkinStore()
            }
        }

        // 调试：打印实际UI尺寸信息
        holder.itemView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes the log run once per bind instead of on every
                // later layout pass, since each bind adds a new listener.
                holder.itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Sizes are read inside the layout callback because before layout they are still
                // 0.
                val cardWidth = holder.itemView.width
                val cardHeight = holder.itemView.height
                val previewWidth = holder.skinPreview.width
                val previewHeight = holder.skinPreview.height

                Log.d("SkinCard", """
                    皮肤卡片 ${skinItem.name} 尺寸:
                    卡片整体: ${cardWidth}x${cardHeight}px (${pxToDp(cardWidth)}x${pxToDp(cardHeight)}dp)
                    预览图: ${previewWidth}x${previewHeight}px (${pxToDp(previewWidth)}x${pxToDp(previewHeight)}dp)
                """.trimIndent())
            }
        })
    }

    override fun getItemCount(): Int = skinItems.size

    // 将像素转换为dp的辅助方法
    private fun pxToDp(px: Int): Int {
        val density = context.resources.displayMetrics.density
        // Truncates toward zero, for example 301px at density 2.0 gives 150.5, which becomes
        // 150dp.
        return (px / density).toInt()
    }

    // 打开皮肤商店
    private fun openSkinStore() {
        try {
            // The activity class is looked up by name at runtime, so a missing class throws here
            // and is caught below.
            val intent = Intent(context, Class.forName("com.valmetia.imemodule.ui.activity.SettingsActivity"))
            intent.putExtra("NAVIGATE_TO_STORE", true)
            // Needed so startActivity works when the given context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // A failure is only logged, so the tap has no visible effect.
            Log.e("SkinStoreAdapter", "打开皮肤商店页面失败", e)
        }
    }
}
