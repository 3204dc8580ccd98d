/*
 * A serializable name and description pair.
 */
package com.valmetia.imemodule.entity

import kotlinx.serialization.Serializable

@Serializable
class PrivacyPolicy(
    val name: String, // 数据名称
    val description: String, // 数据描述
)
