/*
 * Pages of preview images for a ViewPager2. Each page inflates one image view and shows the
 * drawable whose resource id sits at that position in the list. The page count and order follow
 * the list.
 */
package com.valmetia.imemodule.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.valmetia.imemodule.databinding.ItemSkinPreviewBinding

/**
 * 皮肤预览页：ViewPager2 的每一页显示一张预览图
 */
class SkinPreviewAdapter(private val previewResIds: List<Int>) :
    RecyclerView.Adapter<SkinPreviewAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemSkinPreviewBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSkinPreviewBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        /**
         * The list holds drawable resource ids, not bitmaps, so each bind loads the image by id.
         */
        holder.binding.imageViewPreviewItem.setImageResource(previewResIds[position])
    }

    override fun getItemCount() = previewResIds.size
}
