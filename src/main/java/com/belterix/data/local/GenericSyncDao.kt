/*
 * Room data access for the generic_sync_outbox table, where each row records one operation on an
 * entity named by entityType and entityId. Status strings run through PENDING, IN_FLIGHT, FAILED,
 * REJECTED, CONFLICT, DEAD and SYNCED. The first six count as active in the list and resolve
 * queries, and resolving stamps syncedAt and updatedAt with the caller's timestamp. Recovery
 * queries move stranded IN_FLIGHT rows and unknown statuses to FAILED and over-retried rows to
 * DEAD, each with an errorCode. Cleanup queries drop PENDING rows whose entities no longer appear
 * in the local repair order, item and vehicle tables.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface GenericSyncDao {

    /**
     * REPLACE means inserting a record whose primary key already exists overwrites that whole row
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: GenericSyncEntity)

    @Update
    suspend fun update(record: GenericSyncEntity)

    @Query("SELECT * FROM generic_sync_outbox WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): GenericSyncEntity?

    @Query("SELECT * FROM generic_sync_outbox WHERE status = :status ORDER BY createdAt ASC")
    suspend fun listByStatus(status: String = "PENDING"): List<GenericSyncEntity>

    /**
     * Newest first; SYNCED rows and any status outside the six listed are excluded, so an empty
     * list means the entity has nothing outstanding.
     */
    @Query(
        "SELECT * FROM generic_sync_outbox " +
            "WHERE entityType = :entityType AND entityId = :entityId AND status IN ('PENDING','IN_FLIGHT','FAILED','REJECTED','CONFLICT','DEAD') " +
            "ORDER BY createdAt DESC"
    )
    suspend fun listActiveByEntity(entityType: String, entityId: String): List<GenericSyncEntity>

    /**
     * Same active-status filter as listActiveByEntity, applied across every entity of one type.
     */
    @Query(
        "SELECT * FROM generic_sync_outbox " +
            "WHERE entityType = :entityType AND status IN ('PENDING','IN_FLIGHT','FAILED','REJECTED','CONFLICT','DEAD') " +
            "ORDER BY createdAt DESC"
    )
    suspend fun listActiveByEntityType(entityType: String): List<GenericSyncEntity>

    // Negative retry counters are reset to zero
    @Query("UPDATE generic_sync_outbox SET retryCount = 0 WHERE retryCount < 0")
    suspend fun fixRetryCounts()

    // --- Delete helpers ---
    @Query(
        "DELETE FROM generic_sync_outbox " +
            "WHERE entityType = :entityType AND entityId = :entityId AND operation = :operation AND status = :status"
    )
    /**
     * A row is removed only if all four columns match; with the default PENDING, rows already
     * IN_FLIGHT, FAILED or in any other state are kept.
     */
    suspend fun deletePendingByKey(
        entityType: String,
        entityId: String,
        operation: String,
        status: String = "PENDING"
    ): Unit

    @Query("SELECT COUNT(*) FROM generic_sync_outbox WHERE status = :status")
    suspend fun countByStatus(status: String): Int

    @Query(
        "SELECT COUNT(*) FROM generic_sync_outbox " +
            "WHERE entityType = :entityType AND entityId = :entityId AND operation = :operation AND status = :status"
    )
    /**
     * Returns 0 when nothing matches, so callers can test whether an operation is already queued
     * for the key.
     */
    suspend fun pendingOperationCount(
        entityType: String,
        entityId: String,
        operation: String,
        status: String = "PENDING"
    ): Int

    @Query("DELETE FROM generic_sync_outbox WHERE id = :id")
    suspend fun deleteById(id: String): Unit

    /**
     * Removes every row whatever its status, unsent ones included.
     */
    @Query("DELETE FROM generic_sync_outbox")
    suspend fun clearAll(): Unit

    // --- Conflict resolution ---
    @Query("SELECT * FROM generic_sync_outbox WHERE status = :status ORDER BY createdAt DESC")
    suspend fun listConflicts(status: String = "CONFLICT"): List<GenericSyncEntity>

    /**
     * Moves every row of the entity currently in currentStatus, not just one; syncedAt is stamped
     * even when newStatus is not SYNCED.
     */
    @Query("UPDATE generic_sync_outbox SET status = :newStatus, syncedAt = :updatedAt, updatedAt = :updatedAt WHERE entityType = :entityType AND entityId = :entityId AND status = :currentStatus")
    suspend fun resolveConflict(
        entityType: String,
        entityId: String,
        newStatus: String = "SYNCED",
        currentStatus: String = "CONFLICT",
        updatedAt: Long
    )

    /**
     * Every IN_FLIGHT row becomes FAILED regardless of how recently it was claimed; retryCount is
     * left unchanged.
     */
    @Query("UPDATE generic_sync_outbox SET status = :failedStatus, errorCode = :errorCode, updatedAt = :updatedAt WHERE status = :inFlightStatus")
    suspend fun resetAllInFlightToFailed(
        updatedAt: Long,
        inFlightStatus: String = "IN_FLIGHT",
        failedStatus: String = "FAILED",
        errorCode: String = "RECOVERED_STARTUP_IN_FLIGHT"
    )

    /**
     * The status filter excludes only DEAD, so with maxRetries 5 a row at retryCount 5 in any
     * other status, SYNCED included, becomes DEAD, while one at retryCount 4 is left alone.
     */
    @Query("UPDATE generic_sync_outbox SET status = :deadStatus, errorCode = :errorCode, updatedAt = :updatedAt WHERE retryCount >= :maxRetries AND status != :deadStatus")
    suspend fun markOverRetriedAsDead(
        updatedAt: Long,
        maxRetries: Int,
        deadStatus: String = "DEAD",
        errorCode: String = "RECOVERED_MAX_RETRIES"
    )

    /**
     * SQLite compares case-sensitively here, so a lowercase status also becomes FAILED; a NULL
     * status is not matched, since NOT IN with a NULL operand yields NULL.
     */
    @Query("UPDATE generic_sync_outbox SET status = :failedStatus, errorCode = :errorCode, updatedAt = :updatedAt WHERE status NOT IN ('PENDING', 'IN_FLIGHT', 'FAILED', 'REJECTED', 'CONFLICT', 'DEAD', 'SYNCED')")
    suspend fun normalizeInvalidStates(
        updatedAt: Long,
        failedStatus: String = "FAILED",
        errorCode: String = "RECOVERED_INVALID_STATE"
    )

    /**
     * Runs the same query as countByStatus, with CONFLICT as the default.
     */
    @Query("SELECT COUNT(*) FROM generic_sync_outbox WHERE status = :status")
    suspend fun conflictCount(status: String = "CONFLICT"): Int

    /**
     * Unlike resolveConflict, this closes every active row for the key at once; PENDING and FAILED
     * rows for the same operation both become SYNCED.
     */
    @Query(
        "UPDATE generic_sync_outbox SET status = :newStatus, syncedAt = :updatedAt, updatedAt = :updatedAt " +
            "WHERE entityType = :entityType AND entityId = :entityId AND operation = :operation " +
            "AND status IN ('PENDING','IN_FLIGHT','FAILED','REJECTED','CONFLICT','DEAD')"
    )
    suspend fun resolveActiveByKey(
        entityType: String,
        entityId: String,
        operation: String,
        newStatus: String = "SYNCED",
        updatedAt: Long
    )

    /**
     * Same as resolveActiveByKey but without the operation filter, closing all active rows of the
     * entity.
     */
    @Query(
        "UPDATE generic_sync_outbox SET status = :newStatus, syncedAt = :updatedAt, updatedAt = :updatedAt " +
            "WHERE entityType = :entityType AND entityId = :entityId " +
            "AND status IN ('PENDING','IN_FLIGHT','FAILED','REJECTED','CONFLICT','DEAD')"
    )
    suspend fun resolveActiveByEntity(
        entityType: String,
        entityId: String,
        newStatus: String = "SYNCED",
        updatedAt: Long
    )

    /**
     * Delete PENDING repair order rows whose repair order no longer exists locally.
     */
    @Query(
        "DELETE FROM generic_sync_outbox " +
            "WHERE entityType = 'ro' AND status = 'PENDING' " +
            "AND entityId NOT IN (SELECT id FROM repair_orders)"
    )
    /**
     * If repair_orders is empty, every PENDING 'ro' row is deleted.
     */
    suspend fun deleteOrphanedRepairOrderRows() : Unit

    /**
     * Delete PENDING repair order item rows whose item no longer exists locally.
     */
    @Query(
        "DELETE FROM generic_sync_outbox " +
            "WHERE entityType = 'repair_order_item' AND status = 'PENDING' " +
            "AND entityId NOT IN (SELECT id FROM repair_order_items)"
    )
    /**
     * Only PENDING rows are removed; FAILED or CONFLICT rows for a vanished item remain.
     */
    suspend fun deleteOrphanedRepairOrderItemRows() : Unit

    /**
     * Delete PENDING customers that aren't referenced by any local RO entity.
     */
    @Query(
        "DELETE FROM generic_sync_outbox " +
            "WHERE entityType = 'customer' AND status = 'PENDING' " +
            "AND entityId NOT IN (SELECT DISTINCT v.customer_id FROM repair_orders r JOIN vehicles v ON v.id = r.vehicleId)"
    )
    /**
     * A customer counts as referenced only through a vehicle that has a repair order, so a
     * customer whose vehicles have none loses its PENDING row.
     */
    suspend fun deleteOrphanedCustomerRows() : Unit

    /**
     * Delete PENDING vehicles that aren't referenced by any local RO entity.
     */
    @Query(
        "DELETE FROM generic_sync_outbox " +
            "WHERE entityType = 'vehicle' AND status = 'PENDING' " +
            "AND entityId NOT IN (SELECT DISTINCT vehicleId FROM repair_orders)"
    )
    /**
     * A vehicle with no repair order is treated as orphaned even if the vehicles table still holds
     * it.
     */
    suspend fun deleteOrphanedVehicleRows() : Unit

    /**
     * Delete PENDING parts that aren't referenced by any local RO item.
     */
    @Query(
        "DELETE FROM generic_sync_outbox " +
            "WHERE entityType = 'part' AND status = 'PENDING' " +
            "AND entityId NOT IN (SELECT DISTINCT referenceId FROM repair_order_items)"
    )
    /**
     * If any referenceId in the subquery is NULL, NOT IN matches nothing and no row is deleted.
     */
    suspend fun deleteOrphanedPartRows() : Unit

    /**
     * Clear corrupted payloads that contain empty strings for required numeric
     * fields.
     */
    @Query(
        "UPDATE generic_sync_outbox SET payload = '' " +
            "WHERE entityType = 'ro' AND (payload LIKE '%\"partId\":\"\"%' OR payload LIKE '%\"hours\":\"\"%' OR payload LIKE '%\"unitPrice\":\"\"%' OR payload LIKE '%\"totalPrice\":\"\"%')"
    )
    /**
     * No row is deleted: payload becomes the empty string and status is kept, so a matching
     * PENDING row stays queued with no payload. Matching is by substring and only for entityType
     * 'ro'; for example, a payload containing "hours":"" is cleared.
     */
    suspend fun deleteCorruptedPayloads() : Unit
}
