/*
 * Room data-access interface for the vehicle_event_outbox table. It writes whole rows by id, lists
 * rows of one sync status in ascending sequence order (optionally only those whose next_attempt_at
 * has passed), and counts rows per status. It also holds bulk repair statements that rewrite
 * status, retry_count or next_attempt_at, or delete rows, without reading them first. Call order
 * matters: markOverRetriedAsDead only touches rows already FAILED, so rows turned FAILED by
 * resetAllInFlightToFailed or normalizeInvalidStates afterwards are not checked for retries until
 * it runs again.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface VehicleEventOutboxDao {

    /**
     * REPLACE means a record whose id already exists replaces the stored row entirely, including
     * its sync_status and retry_count.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: VehicleEventOutboxEntity)

    @Query("SELECT * FROM vehicle_event_outbox WHERE sync_status = :status ORDER BY sequence ASC")
    suspend fun listByStatus(status: String = "PENDING"): List<VehicleEventOutboxEntity>

    /**
     * Only rows that are due are returned: with next_attempt_at 5000, a row is skipped at now 4999
     * and returned at now 5000.
     */
    @Query("""
        SELECT * FROM vehicle_event_outbox
        WHERE sync_status = :status AND next_attempt_at <= :now
        ORDER BY sequence ASC
    """)
    suspend fun listReadyByStatus(status: String = "FAILED", now: Long): List<VehicleEventOutboxEntity>

    @Update
    suspend fun update(record: VehicleEventOutboxEntity)

    @Query("SELECT COUNT(*) FROM vehicle_event_outbox WHERE sync_status = :status")
    suspend fun countByStatus(status: String = "PENDING"): Int

    /**
     * The comparison is strict, so with maxRetries 3 a FAILED row at retry_count 3 stays FAILED
     * and one at 4 becomes DEAD.
     */
    @Query("""
        UPDATE vehicle_event_outbox
        SET sync_status = :deadStatus,
            updated_at = :updatedAt,
            last_error_code = :errorCode
        WHERE sync_status = 'FAILED' AND retry_count > :maxRetries
    """)
    suspend fun markOverRetriedAsDead(
        updatedAt: Long,
        maxRetries: Int,
        deadStatus: String = "DEAD",
        errorCode: String = "RECOVERED_MAX_RETRIES"
    )

    @Query("""
        UPDATE vehicle_event_outbox
        SET sync_status = :failedStatus,
            updated_at = :updatedAt,
            last_error_code = :errorCode
        WHERE sync_status = :inFlightStatus
    """)
    suspend fun resetAllInFlightToFailed(
        updatedAt: Long,
        inFlightStatus: String = "IN_FLIGHT",
        failedStatus: String = "FAILED",
        errorCode: String = "RECOVERED_STARTUP_IN_FLIGHT"
    )

    /**
     * Any status outside these five literals, including one differing only in case, is rewritten
     * to FAILED.
     */
    @Query("""
        UPDATE vehicle_event_outbox
        SET sync_status = :failedStatus,
            updated_at = :updatedAt,
            last_error_code = :errorCode
        WHERE sync_status NOT IN ('PENDING', 'IN_FLIGHT', 'DONE', 'FAILED', 'DEAD')
    """)
    suspend fun normalizeInvalidStates(
        updatedAt: Long,
        failedStatus: String = "FAILED",
        errorCode: String = "RECOVERED_INVALID_STATE"
    )

    @Query("UPDATE vehicle_event_outbox SET retry_count = 0 WHERE retry_count < 0")
    suspend fun fixRetryCounts()

    /**
     * Rows with a zero or negative next_attempt_at take their updated_at value, which makes them
     * due from their last update onward.
     */
    @Query("UPDATE vehicle_event_outbox SET next_attempt_at = updated_at WHERE next_attempt_at <= 0")
    suspend fun fixNextAttemptAt()

    /**
     * Rows whose payload is NULL or the empty string are removed, not repaired.
     */
    @Query("DELETE FROM vehicle_event_outbox WHERE payload IS NULL OR payload = ''")
    suspend fun deleteCorruptedPayloads()

    @Query("DELETE FROM vehicle_event_outbox")
    suspend fun clearAll()
}
