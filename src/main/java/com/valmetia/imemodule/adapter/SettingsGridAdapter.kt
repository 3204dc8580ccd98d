/*
 * Shows a fixed list of settings items in a grid. Each cell shows an icon and a title from
 * resource ids. Tapping a cell runs that item's action, if it has one.
 */
package com.valmetia.imemodule.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.valmetia.imemodule.databinding.ItemSettingsGridBinding
import com.valmetia.imemodule.entity.SettingsItem

/**
 * 设置网格：每项显示图标和标题，点击执行该项的操作
 */
class SettingsGridAdapter(private val items: List<SettingsItem>) :
    RecyclerView.Adapter<SettingsGridAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemSettingsGridBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSettingsGridBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.settingsIcon.setImageResource(item.iconResId)
        holder.binding.settingsTitle.setText(item.titleResId)
        /**
         * The listener is replaced on every bind, so a recycled cell never runs an earlier item's
         * action. A null action leaves the cell clickable but doing nothing.
         */
        holder.itemView.setOnClickListener { item.action?.invoke() }
    }

    override fun getItemCount() = items.size
}
