/*
 * Keeps a queue of repair order status changes waiting to reach the server, with one row per
 * repair order in repair_order_sync. Changes are queued with upsert, read oldest first by status,
 * and settled by the resolve queries, which also clear last_error_code. The last five queries fix
 * leftover states. Running resetAllInFlightToFailed before markOverRetriedAsDead lets a recovered
 * row reach DEAD in the same pass: with a limit of 5, an IN_FLIGHT row at retry_count 5 becomes
 * FAILED, then DEAD.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * Several queries spell statuses as literals such as 'PENDING', so those must stay equal to the
 * SyncStatus constants.
 */
@Dao
interface RepairOrderSyncDao {
    /**
     * Because repair_order_id is the primary key, a second change for the same order replaces the
     * whole row, including its status and retry count.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: RepairOrderSyncEntity)

    /**
     * Matches on repair_order_id and changes nothing when no row has it.
     */
    @Update
    suspend fun update(record: RepairOrderSyncEntity)

    @Query("SELECT * FROM repair_order_sync WHERE sync_status = :status ORDER BY created_at ASC")
    suspend fun listByStatus(status: String = SyncStatus.PENDING): List<RepairOrderSyncEntity>

    @Query("SELECT * FROM repair_order_sync WHERE sync_status = :status ORDER BY created_at ASC")
    suspend fun listConflicts(status: String = SyncStatus.CONFLICT): List<RepairOrderSyncEntity>

    /**
     * Removes every row whatever its status, including changes not yet sent.
     */
    @Query("DELETE FROM repair_order_sync")
    suspend fun clearAll()

    @Query("SELECT COUNT(*) FROM repair_order_sync WHERE sync_status = :status")
    suspend fun countByStatus(status: String): Int

    @Query("SELECT COUNT(*) FROM repair_order_sync WHERE sync_status = :status")
    suspend fun conflictCount(status: String = SyncStatus.CONFLICT): Int

    /**
     * Returns null for SYNCED, CONFLICT or DEAD rows as well as for a missing row.
     */
    @Query("SELECT * FROM repair_order_sync WHERE repair_order_id = :repairOrderId AND sync_status IN ('PENDING','FAILED','IN_FLIGHT') ORDER BY created_at DESC LIMIT 1")
    suspend fun findByRepairOrderId(repairOrderId: String): RepairOrderSyncEntity?

    @Query("UPDATE repair_order_sync SET sync_status = :newStatus, server_version = :serverVersion, updated_at = :updatedAt, last_error_code = NULL WHERE repair_order_id = :repairOrderId AND to_status = :toStatus AND sync_status IN ('PENDING','FAILED','IN_FLIGHT')")
    suspend fun resolveActiveForRepairOrderStatus(repairOrderId: String, toStatus: String, serverVersion: Int?, updatedAt: Long, newStatus: String = SyncStatus.SYNCED)

    /**
     * Unlike the to_status variant, this also settles CONFLICT rows and ignores to_status.
     */
    @Query("UPDATE repair_order_sync SET sync_status = :newStatus, server_version = :serverVersion, updated_at = :updatedAt, last_error_code = NULL WHERE repair_order_id = :repairOrderId AND sync_status IN ('PENDING','FAILED','IN_FLIGHT','CONFLICT')")
    suspend fun resolveActiveForRepairOrder(repairOrderId: String, serverVersion: Int?, updatedAt: Long, newStatus: String = SyncStatus.SYNCED)

    /**
     * Leaves server_version unchanged. Because updatedAt follows defaulted parameters, callers
     * must pass it by name.
     */
    @Query("UPDATE repair_order_sync SET sync_status = :newStatus, updated_at = :updatedAt, last_error_code = NULL WHERE repair_order_id = :repairOrderId AND sync_status = :currentStatus")
    suspend fun resolveConflictForRepairOrder(repairOrderId: String, newStatus: String = SyncStatus.SYNCED, currentStatus: String = SyncStatus.CONFLICT, updatedAt: Long)

    // On startup: reset ALL IN_FLIGHT to FAILED without incrementing retry count
    @Query("UPDATE repair_order_sync SET sync_status = :failedStatus, updated_at = :updatedAt, last_error_code = :errorCode WHERE sync_status = :inFlightStatus")
    suspend fun resetAllInFlightToFailed(updatedAt: Long, inFlightStatus: String = SyncStatus.IN_FLIGHT, failedStatus: String = SyncStatus.FAILED, errorCode: String = "RECOVERED_STARTUP_IN_FLIGHT")

    // Move FAILED records that exceeded max retries to DEAD
    @Query("UPDATE repair_order_sync SET sync_status = :deadStatus, updated_at = :updatedAt, last_error_code = :errorCode WHERE sync_status = 'FAILED' AND retry_count >= :maxRetries")
    suspend fun markOverRetriedAsDead(updatedAt: Long, maxRetries: Int, deadStatus: String = SyncStatus.DEAD, errorCode: String = "RECOVERED_MAX_RETRIES")

    // Reset any records with invalid states (pending with retry, etc.)
    @Query("UPDATE repair_order_sync SET sync_status = :failedStatus, updated_at = :updatedAt, last_error_code = :errorCode WHERE sync_status = 'PENDING' AND retry_count > 0")
    suspend fun normalizeInvalidStates(updatedAt: Long, failedStatus: String = SyncStatus.FAILED, errorCode: String = "RECOVERED_INVALID_STATE")

    // Fix negative retry counts
    @Query("UPDATE repair_order_sync SET retry_count = 0 WHERE retry_count < 0")
    suspend fun fixRetryCounts()

    // Delete records with orphaned repair_order_id (no corresponding local record)
    @Query("DELETE FROM repair_order_sync WHERE repair_order_id NOT IN (SELECT id FROM repair_orders)")
    suspend fun deleteOrphanedRecords()
}
