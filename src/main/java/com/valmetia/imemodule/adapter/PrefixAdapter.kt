/*
 * Shows an array of symbol category labels as one text row each. Each label passes through
 * StringUtils.sbc2dbcCase before display and is colored from the theme that is active when the row
 * is bound.
 */
package com.valmetia.imemodule.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.emoji2.widget.EmojiTextView
import androidx.recyclerview.widget.RecyclerView

import com.valmetia.imemodule.R
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.utils.StringUtils

/**
 *  符号类别选择
 */
class PrefixAdapter(
    context: Context,
    private val symbolTypes: Array<String>
) : RecyclerView.Adapter<PrefixAdapter.SymbolTypeHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SymbolTypeHolder {
        val itemView = inflater.inflate(R.layout.sdk_item_list_alpha_symbol_noraml, parent, false)
        return SymbolTypeHolder(itemView)
    }

    override fun onBindViewHolder(holder: SymbolTypeHolder, position: Int) {
        holder.tvSymbolType.text = StringUtils.sbc2dbcCase(symbolTypes[position])
        //键盘文字颜色
        val theme = ThemeManager.getActiveTheme()
        // In dark themes the text is forced to opaque white.
        val color = if(theme.isDark) Color.WHITE else theme.keyTextColor
        // The theme is read on every bind, so rows already on screen keep their old color until
        // they are rebound.
        holder.tvSymbolType.setTextColor(color)
    }
    override fun getItemCount() = symbolTypes.size

    inner class SymbolTypeHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The item layout must contain an EmojiTextView with the platform id text1 for this
         * non-null lookup to succeed.
         */
        var tvSymbolType: EmojiTextView = view.findViewById(android.R.id.text1)
    }
}
