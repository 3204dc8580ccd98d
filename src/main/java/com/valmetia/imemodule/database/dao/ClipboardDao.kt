/*
 * Room queries over the clipboard table; inserting and updating come from BaseDao.
 */
package com.valmetia.imemodule.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.valmetia.imemodule.database.BaseDao
import com.valmetia.imemodule.database.entry.Clipboard

@Dao
interface ClipboardDao : BaseDao<Clipboard> {
    /**
     * Rows with larger isTop come first, then larger isFavorite, then newest createTime.
     */
    @Query("SELECT * FROM clipboard ORDER BY isTop DESC, isFavorite DESC,createTime DESC")
    fun getAll(): List<Clipboard>

    /**
     * Removes every row whose content matches exactly, so duplicate entries go together.
     */
    @Query("DELETE FROM clipboard WHERE content = :content")
    fun deleteByContent(content: String)

    @Query("DELETE FROM clipboard")
    fun deleteAll()
}
