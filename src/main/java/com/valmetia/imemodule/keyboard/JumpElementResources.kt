package com.valmetia.imemodule.keyboard

// Helper data class for jump element resources
data class JumpElementResources(
    val loopResId: Int,
    val startResId: Int,
    val apexResId: Int,
    val fallResId: Int // 下落动画资源ID
)
