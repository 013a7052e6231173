/*
 * Gives Room queries over the invoice_sync_changes table, whose rows point to an invoice by
 * invoiceId and carry a string status such as PENDING, IN_FLIGHT, FAILED, DEAD, CONFLICT or
 * SYNCED. Read queries list or count rows by status. Recovery updates repair rows left IN_FLIGHT,
 * retried too often, or holding bad status or retry values. Resolve updates move an invoice's rows
 * to SYNCED. The orphan delete removes rows whose invoiceId no longer matches an id in the
 * invoices table.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface InvoiceSyncDao {
    /**
     * Oldest first, so a caller working through the list in order handles earlier changes before
     * later ones.
     */
    @Query("SELECT * FROM invoice_sync_changes WHERE status = :status ORDER BY updatedAt ASC")
    suspend fun listByStatus(status: String = "PENDING"): List<InvoiceSyncEntity>

    /**
     * Same filter as listByStatus, but newest first and with CONFLICT as the default status.
     */
    @Query("SELECT * FROM invoice_sync_changes WHERE status = :status ORDER BY updatedAt DESC")
    suspend fun listConflicts(status: String = "CONFLICT"): List<InvoiceSyncEntity>

    @Query("SELECT COUNT(*) FROM invoice_sync_changes WHERE status = :status")
    suspend fun countByStatus(status: String): Int

    /**
     * Moves every IN_FLIGHT row to FAILED in one statement, and leaves retryCount unchanged.
     */
    @Query("UPDATE invoice_sync_changes SET status = :failedStatus, updatedAt = :updatedAt, errorCode = :errorCode WHERE status = :inFlightStatus")
    suspend fun resetAllInFlightToFailed(
        updatedAt: Long,
        inFlightStatus: String = "IN_FLIGHT",
        failedStatus: String = "FAILED",
        errorCode: String = "RECOVERED_STARTUP_IN_FLIGHT",
    )

    /**
     * FAILED is fixed in the SQL. With maxRetries 3, a FAILED row at retryCount 4 becomes DEAD,
     * while one at 3 stays FAILED.
     */
    @Query("UPDATE invoice_sync_changes SET status = :deadStatus, updatedAt = :updatedAt, errorCode = :errorCode WHERE status = 'FAILED' AND retryCount > :maxRetries")
    suspend fun markOverRetriedAsDead(
        updatedAt: Long,
        maxRetries: Int,
        deadStatus: String = "DEAD",
        errorCode: String = "RECOVERED_MAX_RETRIES",
    )

    // Rows whose status is not one of the known sync states are moved to the failed state.
    @Query("UPDATE invoice_sync_changes SET status = :failedStatus, updatedAt = :updatedAt, errorCode = :errorCode WHERE status NOT IN ('PENDING','IN_FLIGHT','FAILED','DEAD','CONFLICT','SYNCED')")
    suspend fun normalizeInvalidStates(
        updatedAt: Long,
        failedStatus: String = "FAILED",
        errorCode: String = "RECOVERED_INVALID_STATE",
    )

    /**
     * Sets null or negative counts to 0, so the retryCount comparison in markOverRetriedAsDead
     * always sees a number.
     */
    @Query("UPDATE invoice_sync_changes SET retryCount = 0 WHERE retryCount IS NULL OR retryCount < 0")
    suspend fun fixRetryCounts()

    @Query(
        "UPDATE invoice_sync_changes " +
            "SET status = :newStatus, updatedAt = :updatedAt, errorCode = NULL, nextAttemptAt = NULL " +
            "WHERE invoiceId = :invoiceId " +
            "AND status IN ('PENDING', 'FAILED', 'IN_FLIGHT', 'DEAD')",
    )
    /**
     * Also clears errorCode and nextAttemptAt, and leaves CONFLICT and SYNCED rows as they are.
     */
    suspend fun resolveActiveForInvoice(invoiceId: String, updatedAt: Long, newStatus: String = "SYNCED")

    /**
     * As [resolveActiveForInvoice] for a pulled invoice, less PENDING rows: they were never sent, so
     * the server's copy does not carry them, and the push still sends them.
     */
    @Query(
        "UPDATE invoice_sync_changes " +
            "SET status = :newStatus, updatedAt = :updatedAt, errorCode = NULL, nextAttemptAt = NULL " +
            "WHERE invoiceId = :invoiceId AND status IN (:sentStatuses)",
    )
    suspend fun resolveSentForInvoice(
        invoiceId: String,
        updatedAt: Long,
        sentStatuses: List<String> = listOf("FAILED", "IN_FLIGHT", "DEAD"),
        newStatus: String = "SYNCED",
    )

    @Query(
        "UPDATE invoice_sync_changes " +
            "SET status = :newStatus, updatedAt = :updatedAt, errorCode = NULL, nextAttemptAt = NULL " +
            "WHERE invoiceId = :invoiceId AND status = :currentStatus",
    )
    /**
     * Touches only CONFLICT rows, which the other resolve updates skip. updatedAt has no default,
     * so callers must pass it.
     */
    suspend fun resolveConflictForInvoice(
        invoiceId: String,
        newStatus: String = "SYNCED",
        currentStatus: String = "CONFLICT",
        updatedAt: Long,
    )

    /**
     * The subquery compares against invoices.id, so this must run after the invoice rows have been
     * written.
     */
    @Query("DELETE FROM invoice_sync_changes WHERE invoiceId NOT IN (SELECT id FROM invoices)")
    suspend fun deleteOrphanedRecords()

    /**
     * Same query as countByStatus, with CONFLICT as the default status.
     */
    @Query("SELECT COUNT(*) FROM invoice_sync_changes WHERE status = :status")
    suspend fun conflictCount(status: String = "CONFLICT"): Int

    /**
     * REPLACE deletes the row that has the same primary key and inserts the new record in its
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: InvoiceSyncEntity)

    @Update
    suspend fun update(record: InvoiceSyncEntity)

    /**
     * Deletes every sync row whatever its status, including PENDING changes that were never sent.
     */
    @Query("DELETE FROM invoice_sync_changes")
    suspend fun clearAll()
}
