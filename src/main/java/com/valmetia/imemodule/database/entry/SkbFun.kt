/*
 * Room entity for one skbFun row, keyed by its unique name.
 */
package com.valmetia.imemodule.database.entry

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "skbFun")
data class SkbFun(
    @PrimaryKey
    var name: String,
    var isKeep: Int = 0, // 是否保留
    var position: Int = 0 // 用于 自定义位置排序
)
