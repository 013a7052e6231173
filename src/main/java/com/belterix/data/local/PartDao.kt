/*
 * Suspend Room access to the parts table; writes use a replacing insert, so saving an existing id
 * overwrites that row.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PartDao {
    @Query("SELECT * FROM parts ORDER BY name ASC")
    suspend fun list(): List<PartEntity>

    @Query("SELECT COUNT(*) FROM parts")
    suspend fun count(): Int

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM parts WHERE id = :id")
    suspend fun findById(id: String): PartEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(part: PartEntity)

    @Query("DELETE FROM parts WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Removes every part row.
     */
    @Query("DELETE FROM parts")
    suspend fun clearAll()
}
