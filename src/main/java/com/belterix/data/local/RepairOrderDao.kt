/*
 * Room access to repair_orders rows: upsert by id, lookup by id, lists newest first by createdAt,
 * reassignment of vehicle ids, count and deletes.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface RepairOrderDao {
    /**
     * Updates the whole row that has the same id in place, so its items (which cascade on delete) stay.
     */
    @Upsert
    suspend fun upsert(order: RepairOrderEntity)

    /**
     * Returns null when no order has this id.
     */
    @Query("SELECT * FROM repair_orders WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): RepairOrderEntity?

    @Query("SELECT * FROM repair_orders ORDER BY createdAt DESC")
    suspend fun list(): List<RepairOrderEntity>

    /**
     * Orders for one vehicle, newest first.
     */
    @Query("SELECT * FROM repair_orders WHERE vehicleId = :vehicleId ORDER BY createdAt DESC")
    suspend fun listByVehicle(vehicleId: String): List<RepairOrderEntity>

    /**
     * Moves every order from the old vehicle id to the new one and stamps updatedAt; an unknown
     * old id changes nothing.
     */
    @Query("UPDATE repair_orders SET vehicleId = :newVehicleId, updatedAt = :updatedAt WHERE vehicleId = :oldVehicleId")
    suspend fun rebindVehicleId(oldVehicleId: String, newVehicleId: String, updatedAt: Long)

    @Query("DELETE FROM repair_orders")
    suspend fun clearAll()

    @Query("SELECT COUNT(*) FROM repair_orders")
    suspend fun count(): Int

    @Query("DELETE FROM repair_orders WHERE id = :id")
    suspend fun deleteById(id: String)
}
