/*
 * Room queries over skbFun rows, reading either the kept entries or every entry, ordered by
 * position.
 */
package com.valmetia.imemodule.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.valmetia.imemodule.database.BaseDao
import com.valmetia.imemodule.database.entry.SkbFun

@Dao
interface SkbFunDao : BaseDao<SkbFun> {
    /**
     * Only rows with isKeep exactly 1 are returned.
     */
    @Query("SELECT * FROM skbFun WHERE isKeep =1 ORDER BY position ASC")
    fun getALlBarMenu(): List<SkbFun>
    /**
     * Rows with larger isKeep come before the rest; position orders each group.
     */
    @Query("SELECT * FROM skbFun ORDER BY isKeep DESC, position ASC")
    fun getAllMenu(): List<SkbFun>

    /**
     * name is the primary key, so at most one row matches.
     */
    @Query("SELECT * FROM skbFun WHERE name = :name")
    fun getBarMenu(name: String): SkbFun
    @Query("DELETE FROM skbFun")
    fun deleteAll()
}
