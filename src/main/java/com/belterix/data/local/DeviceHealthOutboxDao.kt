/*
 * Stores and repairs device health records waiting to be sent, using Room over the
 * device_health_outbox table. Readers pick rows by status string and due time, and upsert or
 * update save them. The remaining statements fix broken rows: stuck in-flight, unknown status,
 * negative retry count, missing due time, too many retries, or bad JSON. Status values are plain
 * strings, so callers must use the same spellings the SQL lists.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DeviceHealthOutboxDao {
    /**
     * Only rows whose nextAttemptAt has passed are returned, oldest createdAt first; with
     * now=1000, a row due at 1200 is skipped.
     */
    @Query("SELECT * FROM device_health_outbox WHERE status = :status AND nextAttemptAt <= :now ORDER BY createdAt ASC")
    suspend fun listReadyByStatus(status: String = "FAILED", now: Long): List<DeviceHealthOutboxEntity>
    @Query("SELECT * FROM device_health_outbox WHERE status = :status")
    suspend fun listByStatus(status: String = "PENDING"): List<DeviceHealthOutboxEntity>
    @Query("SELECT COUNT(*) FROM device_health_outbox WHERE status = :status")
    suspend fun countByStatus(status: String = "PENDING"): Int
    /**
     * REPLACE removes any row with the same key and inserts this one, so every column is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: DeviceHealthOutboxEntity)
    @Update
    suspend fun update(record: DeviceHealthOutboxEntity)
    /**
     * nextAttemptAt is set to updatedAt so recovered rows are due at once for listReadyByStatus.
     */
    @Query("UPDATE device_health_outbox SET status = :failedStatus, updatedAt = :updatedAt, nextAttemptAt = :updatedAt, lastErrorCode = :errorCode WHERE status = :inFlightStatus")
    suspend fun resetAllInFlightToFailed(updatedAt: Long, inFlightStatus: String = "IN_FLIGHT", failedStatus: String = "FAILED", errorCode: String = "RECOVERED_STARTUP_IN_FLIGHT")
    /**
     * Rows with null, blank or unknown status become FAILED with retryCount reset to 0.
     */
    @Query("UPDATE device_health_outbox SET status = :failedStatus, retryCount = 0, lastErrorCode = :errorCode, updatedAt = :updatedAt WHERE status IS NULL OR TRIM(status) = '' OR status NOT IN ('PENDING','IN_FLIGHT','SYNCED','CONFLICT','FAILED','DEAD')")
    suspend fun normalizeInvalidStates(updatedAt: Long, failedStatus: String = "FAILED", errorCode: String = "RECOVERED_INVALID_STATE")
    @Query("UPDATE device_health_outbox SET retryCount = 0 WHERE retryCount < 0")
    suspend fun fixRetryCounts()
    /**
     * A row with nextAttemptAt 0 and createdAt 500 becomes due at 500.
     */
    @Query("UPDATE device_health_outbox SET nextAttemptAt = createdAt WHERE nextAttemptAt IS NULL OR nextAttemptAt <= 0")
    suspend fun fixNextAttemptAt()
    /**
     * The check is strictly greater: with maxRetries 5, retryCount 5 stays while 6 becomes DEAD.
     */
    @Query("UPDATE device_health_outbox SET status = :deadStatus, lastErrorCode = :errorCode, updatedAt = :updatedAt WHERE status IN ('PENDING','FAILED','IN_FLIGHT') AND retryCount > :maxRetries")
    suspend fun markOverRetriedAsDead(updatedAt: Long, maxRetries: Int, deadStatus: String = "DEAD", errorCode: String = "RECOVERED_MAX_RETRIES")
    @Query("DELETE FROM device_health_outbox")
    suspend fun clearAll()
    /**
     * Rows whose payload is null or fails SQLite json_valid are deleted.
     */
    @Query("DELETE FROM device_health_outbox WHERE id NOT IN (SELECT id FROM device_health_outbox WHERE payload IS NOT NULL AND json_valid(payload) <> 0)")
    suspend fun deleteCorruptedPayloads()
}
