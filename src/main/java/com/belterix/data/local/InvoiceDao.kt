/*
 * Room access to invoices: upsert, lookup by id or by repair order, deletion and counting. Each
 * repair-order lookup returns only the most recently updated match. The queued variant also
 * requires a PENDING row for that invoice in invoice_sync_changes.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface InvoiceDao {
    /**
     * Inserts a new invoice or overwrites the row that has the same id.
     */
    @Upsert
    suspend fun upsert(invoice: InvoiceEntity)

    @Query("SELECT * FROM invoices ORDER BY updatedAt DESC")
    suspend fun list(): List<InvoiceEntity>

    /**
     * Returns null when no invoice has this id.
     */
    @Query("SELECT * FROM invoices WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): InvoiceEntity?

    @Query("SELECT * FROM invoices WHERE repairOrderId = :repairOrderId ORDER BY updatedAt DESC LIMIT 1")
    suspend fun findLatestByRepairOrderId(repairOrderId: String): InvoiceEntity?

    @Query("SELECT * FROM invoices WHERE repairOrderId = :repairOrderId AND id IN (SELECT invoiceId FROM invoice_sync_changes WHERE status = 'PENDING') ORDER BY updatedAt DESC LIMIT 1")
    suspend fun findQueuedByRepairOrderId(repairOrderId: String): InvoiceEntity?

    @Query("DELETE FROM invoices WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Removes every invoice, including rows with changes still queued.
     */
    @Query("DELETE FROM invoices")
    suspend fun clearAll()

    @Query("SELECT COUNT(*) FROM invoices")
    suspend fun count(): Int
}
