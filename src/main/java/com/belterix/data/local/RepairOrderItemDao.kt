/*
 * Room data-access interface for repair_order_items, covering whole-row writes, reads by order or
 * id, a row count and deletes.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

// ── RepairOrder Item DAO ───────────────────────────────

@Dao
interface RepairOrderItemDao {

    /**
     * REPLACE means an existing row with the same id is removed and the new one inserted, so every
     * column is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: RepairOrderItemEntity)

    /**
     * Ids are strings, so ordering is by text rather than by insertion; an order without items
     * gives an empty list.
     */
    @Query("SELECT * FROM repair_order_items WHERE repairOrderId = :repairOrderId ORDER BY id ASC")
    suspend fun listByRepairOrder(repairOrderId: String): List<RepairOrderItemEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM repair_order_items WHERE id = :id")
    suspend fun findById(id: String): RepairOrderItemEntity?

    @Query("SELECT COUNT(*) FROM repair_order_items")
    suspend fun count(): Int

    @Query("DELETE FROM repair_order_items WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Removes every item of every order, but leaves the orders themselves in place.
     */
    @Query("DELETE FROM repair_order_items")
    suspend fun clearAll()
}
