/*
 * One skin's data, with getters that fall back when skinId, cardCoverResId or previewResIds are
 * empty or zero.
 */
package com.valmetia.imemodule.entity

data class SkinItem(
    val id: Int = 0,
    val name: String,
    val previewResIds: List<Int>, // 主题预览图片，支持多张
    val cardCoverResId: Int = 0, // 皮肤列表海报图
    val skinPrefix: String, // 资源文件前缀，用于关联皮肤关键资源文件
    val skinId: String = "", // API 皮肤标识
    var userCount: Int = 0, // 当前皮肤查看人数
    var isPurchased: Boolean = false, // 当前皮肤是否购买
    var price: Double = 0.0, // 当前皮肤单价
) {
    // 获取首张预览图资源Id
    val previewResId: Int get() = previewResIds.firstOrNull() ?: 0
    // 获取卡片封面图资源 ID（优先使用 cardCoverResId，否则回退到第一张预览图）
    val coverResId: Int get() = if (cardCoverResId != 0) cardCoverResId else previewResId
    /**
     * An empty skinPrefix marks the default skin.
     */
    val isDefault get() = skinPrefix.isEmpty()
    // 皮肤标识：优先使用 skinId，否则按 skinPrefix 推断
    val apiSkinId: String get() = skinId.ifEmpty {
        // Used only when skinId is empty: prefix "skin2_" gives "skin2", and an unknown prefix
        // gives "".
        when (skinPrefix) {
            "skin1_" -> "skin1"
            "skin2_" -> "skin2"
            "skin3_" -> "skin3"
            "" -> "classic01"
            else -> ""
        }
    }
}
