package com.belterix.data.repository

import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.InvoiceSyncEntity
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.PaymentSyncEntity
import java.util.UUID

class Repository(
    private val invoiceDao: InvoiceDao,
    private val invoiceSyncDao: InvoiceSyncDao,
    private val paymentSyncDao: PaymentSyncDao,
    private val triggerSync: () -> Unit,
) {

    suspend fun enqueueFinalizeInvoice(invoiceId: String, expectedVersion: Int) {
        val now = System.currentTimeMillis()
        // Each enqueue gets a fresh clientMutationId.
        invoiceSyncDao.upsert(
            InvoiceSyncEntity(
                invoiceId = invoiceId,
                type = "FINALIZE",
                expectedVersion = expectedVersion,
                clientMutationId = UUID.randomUUID().toString(),
                reason = null,
                status = "PENDING",
                lastError = null,
                nextAttemptAt = null,
                createdAt = now,
                updatedAt = now,
            )
        )
        syncLog("enqueue invoice mutation: FINALIZE invoice=$invoiceId")
        reflectLocalInvoiceFinalized(invoiceId)
        triggerSync()
    }

    suspend fun enqueueVoidInvoice(invoiceId: String, expectedVersion: Int, reason: String?) {
        val now = System.currentTimeMillis()
        invoiceSyncDao.upsert(
            InvoiceSyncEntity(
                invoiceId = invoiceId,
                type = "VOID",
                expectedVersion = expectedVersion,
                clientMutationId = UUID.randomUUID().toString(),
                reason = reason,
                status = "PENDING",
                lastError = null,
                nextAttemptAt = null,
                createdAt = now,
                updatedAt = now,
            )
        )
        syncLog("enqueue invoice mutation: VOID invoice=$invoiceId")
        triggerSync()
    }

    suspend fun enqueueWaiveInvoice(invoiceId: String, expectedVersion: Int, amount: Double, reason: String?) {
        val now = System.currentTimeMillis()
        invoiceSyncDao.upsert(
            InvoiceSyncEntity(
                invoiceId = invoiceId,
                type = "WAIVE",
                expectedVersion = expectedVersion,
                amount = amount,
                clientMutationId = UUID.randomUUID().toString(),
                reason = reason,
                status = "PENDING",
                lastError = null,
                nextAttemptAt = null,
                createdAt = now,
                updatedAt = now,
            )
        )
        syncLog("enqueue invoice mutation: WAIVE invoice=$invoiceId amount=$amount")
        triggerSync()
    }

    suspend fun enqueueCreatePayment(
        invoiceId: String,
        amount: Double,
        method: String,
        referenceNumber: String,
        expectedVersion: Int,
    ): String {
        require(amount > 0.0) { "Payment amount must be greater than zero" }
        val invoice = invoiceDao.findById(invoiceId)
        // When the invoice is not stored locally, the due-amount checks are skipped and only
        // amount > 0 applies.
        if (invoice != null) {
            // An unparseable amount counts as 0. A bad total therefore gives due 0, and the
            // payment is rejected as already paid.
            val total = invoice.totalAmount.toDoubleOrNull() ?: 0.0
            val paid = invoice.paidAmount.toDoubleOrNull() ?: 0.0
            // Overpayment is clamped to zero. For example, total 100 and paid 120 give due 0, not
            // -20.
            val due = (total - paid).coerceAtLeast(0.0)
            // Small tolerance for floating-point comparison of amounts.
            require(due > 0.0001) { "Invoice is already paid" }
            // With total "100" and paid "40", due is 60. A payment of 60.00005 passes; 60.001
            // fails.
            require(amount <= due + 0.0001) { "Payment amount cannot exceed due amount" }
        }

        // Deduplication runs before any new ids are made. The same invoice, amount, method and
        // reference returns the existing queued row's localId instead of adding a second payment.
        val duplicate = paymentSyncDao.findActiveDuplicate(invoiceId, amount, method, referenceNumber)
        if (duplicate != null) {
            syncLog("payment mutation deduped: invoice=$invoiceId amount=$amount")
            // Sync is still triggered on a dedupe, so the existing pending row gets another push.
            triggerSync()
            return duplicate.localId
        }

        val now = System.currentTimeMillis()
        val localId = UUID.randomUUID().toString()
        val clientMutationId = UUID.randomUUID().toString()
        paymentSyncDao.upsert(
            PaymentSyncEntity(
                localId = localId,
                invoiceId = invoiceId,
                amount = amount,
                method = method,
                referenceNumber = referenceNumber,
                expectedVersion = expectedVersion,
                clientMutationId = clientMutationId,
                status = "PENDING",
                lastError = null,
                nextAttemptAt = null,
                createdAt = now,
                updatedAt = now,
            )
        )
        // The row is persisted first, then reflected locally, then synced, so the sync can already
        // see it.
        reflectLocalPaymentQueued(invoiceId, amount, clientMutationId, now)
        syncLog("enqueue payment mutation: invoice=$invoiceId amount=$amount")
        triggerSync()
        return localId
    }
}
