/*
 * Reads and writes vehicle rows and lists them by make, then model. It can also move one vehicle,
 * or all of a customer's vehicles, to a new id while stamping updated_at.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface VehicleDao {
    /**
     * Updates the whole row in place, so its repair orders (which cascade on delete) stay, and does
     * not bump version. The caller supplies it.
     */
    @Upsert
    suspend fun upsert(vehicle: VehicleEntity)

    @Query("SELECT * FROM vehicles WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): VehicleEntity?

    @Query("DELETE FROM vehicles WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("SELECT * FROM vehicles ORDER BY make, model")
    suspend fun list(): List<VehicleEntity>

    @Query("SELECT * FROM vehicles WHERE customer_id = :customerId ORDER BY make, model")
    suspend fun listByCustomer(customerId: String): List<VehicleEntity>

    @Query("DELETE FROM vehicles")
    suspend fun clearAll()

    @Query("SELECT COUNT(*) FROM vehicles")
    suspend fun count(): Int

    /**
     * Changes only the primary key and updated_at, and version is kept. If newId already belongs
     * to a vehicle, the update fails with a constraint error.
     */
    @Query("UPDATE vehicles SET id = :newId, updated_at = :updatedAt WHERE id = :oldId")
    suspend fun rebindId(oldId: String, newId: String, updatedAt: Long)

    /**
     * Moves every vehicle of the old customer. If none match, nothing changes.
     */
    @Query("UPDATE vehicles SET customer_id = :newCustomerId, updated_at = :updatedAt WHERE customer_id = :oldCustomerId")
    suspend fun rebindCustomerId(oldCustomerId: String, newCustomerId: String, updatedAt: Long)
}
