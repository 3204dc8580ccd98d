package com.valmetia.imemodule.network.model

import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * 公告模型
 */
data class Announcement(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("content") val content: String,
    @SerializedName("coverImage") val coverImage: String?,
    @SerializedName("createdAt") val createdAt: Date?,
    @SerializedName("updatedAt") val updatedAt: Date?,
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("priority") val priority: Int = 0,
    @SerializedName("publishDate") val publishDate: Date? = null,
    @SerializedName("expireDate") val expireDate: Date? = null,
    @SerializedName("active") val active: Boolean = true,
    @SerializedName("importanceLevel") val importanceLevel: Int = 0,
    @SerializedName("createdById") val createdById: Int? = null,
    @SerializedName("createdByUsername") val createdByUsername: String? = null
)
