/*
 * Room access to the payment_sync_queue table, where each locally recorded payment waits with a
 * text syncStatus such as PENDING, IN_FLIGHT, FAILED, CONFLICT, SYNCED, DEAD or REJECTED. Reads
 * return PENDING rows oldest first for pushing and CONFLICT rows newest first for review. Resolve
 * updates move an invoice's rows to SYNCED, raise expectedVersion by one, and clear
 * clientMutationId and lastErrorCode. Recovery updates rewrite stuck, over-retried or unknown
 * states and tag them with RECOVERED_ error codes. Because statuses are plain strings, the default
 * arguments must match the literals written inside the queries.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface PaymentSyncDao {
    /**
     * With REPLACE, a row whose localId already exists is deleted and written again whole, so
     * fields are not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: PaymentSyncEntity)

    /**
     * Ordering by createdAt ascending pushes payments in the order they were recorded.
     */
    @Query("SELECT * FROM payment_sync_queue WHERE syncStatus = :status ORDER BY createdAt ASC")
    suspend fun listByStatus(status: String = "PENDING"): List<PaymentSyncEntity>

    @Query("SELECT * FROM payment_sync_queue WHERE syncStatus = :status ORDER BY updatedAt DESC")
    suspend fun listConflicts(status: String = "CONFLICT"): List<PaymentSyncEntity>

    /**
     * The currentStatus filter makes a repeat call change nothing once the rows are SYNCED; for
     * example, expectedVersion 3 becomes 4 only once.
     */
    @Query("UPDATE payment_sync_queue SET syncStatus = :newStatus, expectedVersion = expectedVersion + 1, clientMutationId = NULL, lastErrorCode = NULL, updatedAt = :updatedAt WHERE invoiceId = :invoiceId AND syncStatus = :currentStatus")
    suspend fun resolveConflictForInvoice(invoiceId: String, newStatus: String = "SYNCED", currentStatus: String = "CONFLICT", updatedAt: Long)

    /**
     * The rows in scope are the four active statuses; SYNCED, DEAD and REJECTED rows keep their
     * version and mutation id.
     */
    @Query("UPDATE payment_sync_queue SET syncStatus = :newStatus, expectedVersion = expectedVersion + 1, clientMutationId = NULL, lastErrorCode = NULL, updatedAt = :updatedAt WHERE invoiceId = :invoiceId AND syncStatus IN ('PENDING','IN_FLIGHT','FAILED','CONFLICT')")
    suspend fun resolveActiveForInvoice(invoiceId: String, updatedAt: Long, newStatus: String = "SYNCED")

    /**
     * As [resolveActiveForInvoice] for a pulled invoice, less PENDING rows: they were never sent, so
     * the server's copy does not carry them, and the push still sends them.
     */
    @Query("UPDATE payment_sync_queue SET syncStatus = :newStatus, expectedVersion = expectedVersion + 1, clientMutationId = NULL, lastErrorCode = NULL, updatedAt = :updatedAt WHERE invoiceId = :invoiceId AND syncStatus IN (:sentStatuses)")
    suspend fun resolveSentForInvoice(
        invoiceId: String,
        updatedAt: Long,
        sentStatuses: List<String> = listOf("IN_FLIGHT", "FAILED", "CONFLICT"),
        newStatus: String = "SYNCED",
    )

    /**
     * localId is the primary key, so at most one row can match.
     */
    @Query("SELECT * FROM payment_sync_queue WHERE localId = :localId LIMIT 1")
    suspend fun findByLocalId(localId: String): PaymentSyncEntity?

    @Query("SELECT * FROM payment_sync_queue WHERE invoiceId = :invoiceId AND syncStatus IN ('PENDING','IN_FLIGHT','FAILED','CONFLICT') AND ABS(amount - :amount) <= 0.000001 AND method = :method AND COALESCE(referenceNumber, '') = :referenceNumber ORDER BY createdAt ASC LIMIT 1")
    suspend fun findActiveDuplicate(invoiceId: String, amount: Double, method: String, referenceNumber: String): PaymentSyncEntity?

    @Query("UPDATE payment_sync_queue SET syncStatus = :failedStatus, lastErrorCode = :errorCode, updatedAt = :updatedAt WHERE syncStatus = :inFlightStatus")
    suspend fun resetAllInFlightToFailed(updatedAt: Long, inFlightStatus: String = "IN_FLIGHT", failedStatus: String = "FAILED", errorCode: String = "RECOVERED_STARTUP_IN_FLIGHT")

    /**
     * This ignores status, so even SYNCED rows can become DEAD; with maxRetries 5, a retryCount of
     * 6 or more matches and 5 does not.
     */
    @Query("UPDATE payment_sync_queue SET syncStatus = :deadStatus, lastErrorCode = :errorCode, updatedAt = :updatedAt WHERE retryCount > :maxRetries")
    suspend fun markOverRetriedAsDead(updatedAt: Long, maxRetries: Int, deadStatus: String = "DEAD", errorCode: String = "RECOVERED_MAX_RETRIES")

    /**
     * IN_FLIGHT is absent from the allowed list, so this also turns in-flight rows and any unknown
     * string into FAILED.
     */
    @Query("UPDATE payment_sync_queue SET syncStatus = :failedStatus, lastErrorCode = :errorCode, updatedAt = :updatedAt WHERE syncStatus NOT IN ('PENDING','FAILED','SYNCED','CONFLICT','DEAD','REJECTED')")
    suspend fun normalizeInvalidStates(updatedAt: Long, failedStatus: String = "FAILED", errorCode: String = "RECOVERED_INVALID_STATE")

    /**
     * Caps counts at 5, so 9 becomes 5; if this runs before markOverRetriedAsDead with maxRetries
     * 5, those FAILED rows no longer match it.
     */
    @Query("UPDATE payment_sync_queue SET retryCount = 5 WHERE syncStatus IN ('FAILED','DEAD') AND retryCount > 5")
    suspend fun fixRetryCounts()

    /**
     * Zero and negative amounts are removed in every status, including SYNCED.
     */
    @Query("DELETE FROM payment_sync_queue WHERE amount <= 0")
    suspend fun deleteNonPositiveRecords()

    /**
     * COALESCE returns 0.0 instead of null when nothing is active; for example, 40.0 PENDING plus
     * 10.0 FAILED gives 50.0.
     */
    @Query("SELECT COALESCE(SUM(amount), 0.0) FROM payment_sync_queue WHERE invoiceId = :invoiceId AND syncStatus IN ('PENDING','IN_FLIGHT','FAILED','CONFLICT')")
    suspend fun activeQueuedAmountForInvoice(invoiceId: String): Double

    @Query("SELECT COUNT(*) FROM payment_sync_queue WHERE syncStatus = :status")
    suspend fun countByStatus(status: String): Int

    /**
     * Deletes queue rows whose invoiceId has no matching id in invoices.
     */
    @Query("DELETE FROM payment_sync_queue WHERE invoiceId NOT IN (SELECT id FROM invoices)")
    suspend fun deleteOrphanedRecords()

    /**
     * Gives the same count as countByStatus("CONFLICT").
     */
    @Query("SELECT COUNT(*) FROM payment_sync_queue WHERE syncStatus = :status")
    suspend fun conflictCount(status: String = "CONFLICT"): Int

    /**
     * Matches on localId; if no row has that id, nothing is written.
     */
    @Update suspend fun update(record: PaymentSyncEntity)

    @Query("DELETE FROM payment_sync_queue")
    suspend fun clearAll()

    /**
     * Moves rows in every status from the old invoice id to the new one.
     */
    @Query("UPDATE payment_sync_queue SET invoiceId = :newInvoiceId, updatedAt = :updatedAt WHERE invoiceId = :oldInvoiceId")
    suspend fun rebindInvoice(oldInvoiceId: String, newInvoiceId: String, updatedAt: Long)
}
