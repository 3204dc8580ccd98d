/*
 * Room reads of UsedSymbol rows, each ranked with the most frequent first.
 */
package com.valmetia.imemodule.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.valmetia.imemodule.database.BaseDao
import com.valmetia.imemodule.database.entry.UsedSymbol

@Dao
interface UsedSymbolDao : BaseDao<UsedSymbol> {
    /**
     * Sorts by symbolType ascending, then by frequency descending within each type.
     */
    @Query("SELECT * FROM UsedSymbol ORDER BY symbolType, frequency DESC")
    fun getAllUsedSymbol(): List<UsedSymbol>

    /**
     * Limited to rows whose symbolType is 2.
     */
    @Query("SELECT * FROM UsedSymbol WHERE symbolType = 2 ORDER BY frequency DESC")
    fun getAllSymbolEmoji(): List<UsedSymbol>
}
