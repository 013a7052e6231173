/*
 * Room access to the inventory_transactions table: upsert single rows, read all rows newest first,
 * count them, or wipe them.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface InventoryTransactionDao {
    /**
     * Replaces any existing row that has the same id.
     */
    @Upsert
    suspend fun upsert(transaction: InventoryTransactionEntity)

    @Query("SELECT * FROM inventory_transactions ORDER BY createdAt DESC")
    suspend fun list(): List<InventoryTransactionEntity>

    @Query("DELETE FROM inventory_transactions")
    suspend fun clearAll()

    @Query("SELECT COUNT(*) FROM inventory_transactions")
    suspend fun count(): Int
}
