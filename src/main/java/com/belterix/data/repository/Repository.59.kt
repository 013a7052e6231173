package com.belterix.data.repository

import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.InvoiceEntity
import com.belterix.data.local.PaymentDao
import com.belterix.data.local.PaymentEntity
import com.belterix.data.local.RepairOrderItemDao
import com.belterix.data.remote.InvoiceResponse
import java.io.IOException
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

class Repository(
    private val repairOrderItemDao: RepairOrderItemDao,
    private val invoiceDao: InvoiceDao,
    private val paymentDao: PaymentDao,
) {
    private suspend fun reflectLocalInvoiceFinalized(invoiceId: String) {
        val invoice = invoiceDao.findById(invoiceId) ?: return
        // Status depends only on the parsed paid amount; an unparseable or zero value gives
        // UNPAID.
        val currentPaid = invoice.paidAmount.toDoubleOrNull()
        invoiceDao.upsert(
            invoice.copy(
                status = if (currentPaid != null && currentPaid > 0.0) "PARTIAL" else "UNPAID",
                version = invoice.version + 1,
                updatedAtEpochMs = System.currentTimeMillis(),
            ),
        )
        reflectLocalRepairStatus(invoice.repairOrderId, "INVOICED")
    }

    private suspend fun reflectLocalPaymentQueued(
        invoiceId: String,
        amount: Double,
        clientMutationId: String,
        createdAt: Long,
    ) {
        val invoice = invoiceDao.findById(invoiceId) ?: return
        val total = invoice.totalAmount.toDoubleOrNull() ?: 0.0
        val currentPaid = invoice.paidAmount.toDoubleOrNull() ?: 0.0
        // Negative amounts are clamped so the paid total never drops below zero; paid 20.0 plus
        // -50.0 stores 0.0 and the status becomes UNPAID.
        val nextPaid = (currentPaid + amount).coerceAtLeast(0.0)
        val nextStatus = when {
            // The positive-total guard keeps zero-total or unparseable-total invoices from ever
            // reaching PAID; with any positive payment they stay PARTIAL.
            nextPaid >= total && total > 0.0 -> "PAID"
            nextPaid > 0.0 -> "PARTIAL"
            else -> "UNPAID"
        }
        val now = System.currentTimeMillis()
        invoiceDao.upsert(
            invoice.copy(
                paidAmount = nextPaid.toString(),
                status = nextStatus,
                version = invoice.version + 1,
                updatedAtEpochMs = now,
            ),
        )
        // Each queued payment gets a fresh row id, so only clientMutationId links retries of the
        // same payment.
        paymentDao.upsert(
            PaymentEntity(
                UUID.randomUUID().toString(),
                invoiceId,
                clientMutationId,
                createdAt,
            ),
        )
    }

    private fun deriveInvoiceCollectionStatus(
        totalAmount: String,
        paidAmount: String,
        fallbackStatus: String,
    ): String {
        val total = totalAmount.toDoubleOrNull() ?: return fallbackStatus
        val paid = paidAmount.toDoubleOrNull() ?: return fallbackStatus
        return when {
            paid >= total && total > 0.0 -> "PAID"
            paid > 0.0 -> "PARTIAL"
            // A negative paid amount matches no branch and keeps the fallback status.
            paid == 0.0 -> "UNPAID"
            else -> fallbackStatus
        }
    }

    private suspend fun queueLocalInvoiceForRepair(
        repairOrderId: String,
        invoiceId: String = "queued-${UUID.randomUUID()}",
        version: Int = 1,
    ): InvoiceResponse {
        val existing = invoiceDao.findLatestByRepairOrderId(repairOrderId)
        // Reuse the existing row only if it has no invoice number yet or is a queued placeholder.
        val reusableExisting = existing?.takeIf { it.invoiceNumber == null || it.id.startsWith("queued-") }
        val items = repairOrderItemDao.listByRepairOrder(repairOrderId)
        // Unparseable item prices count as zero; "10.5", "x" and "4" total 14.5.
        val totalAmount = items.sumOf { it.totalPrice.toDoubleOrNull() ?: 0.0 }
        val resolvedInvoiceId = reusableExisting?.id ?: invoiceId
        val resolvedVersion = maxOf(version, reusableExisting?.version ?: 0)

        invoiceDao.upsert(
            InvoiceEntity(
                id = resolvedInvoiceId,
                repairOrderId = repairOrderId,
                vehicleId = reusableExisting?.vehicleId,
                invoiceNumber = reusableExisting?.invoiceNumber,
                totalAmount = totalAmount.toString(),
                paidAmount = reusableExisting?.paidAmount ?: "0",
                status = reusableExisting?.status ?: "UNPAID",
                version = resolvedVersion.coerceAtLeast(1),
                dueDate = reusableExisting?.dueDate,
                updatedAtEpochMs = System.currentTimeMillis(),
            ),
        )

        reflectLocalRepairStatus(repairOrderId, "INVOICED")
        return InvoiceResponse(
            id = resolvedInvoiceId,
            repairOrderId = repairOrderId,
            invoiceNumber = reusableExisting?.invoiceNumber,
            localVersion = resolvedVersion.coerceAtLeast(1),
            status = reusableExisting?.status ?: "UNPAID",
            totalAmount = totalAmount.toString(),
            paidAmount = reusableExisting?.paidAmount ?: "0",
            finalizedAtEpochMs = null,
            finalizedByUserId = null,
        )
    }

    private fun shouldQueueInvoiceFallback(httpStatus: Int, errorCode: String?): Boolean =
        when {
            httpStatus == 404 -> true
            httpStatus == 408 -> true
            httpStatus == 409 || httpStatus == 425 || httpStatus == 429 -> true
            httpStatus in 500..599 -> true
            errorCode in setOf("ENTITY_NOT_FOUND", "INTERNAL_ERROR", "TIMEOUT") -> true
            else -> false
        }

    private fun badResponse(message: String): Response<Map<String, Any>> =
        Response.error(400, message.toResponseBody("text/plain".toMediaType()))

    private fun responseToMap(response: Response<*>): Response<Map<String, Any>> {
        if (response.isSuccessful) {
            return Response.success(emptyMap())
        }
        return Response.error(
            response.code(),
            response.errorBody() ?: "".toResponseBody("application/json".toMediaType()),
        )
    }

    /**
     * Only I/O failures count as offline-syncable; HTTP error responses do not.
     */
    private fun isOfflineSyncableError(throwable: Throwable): Boolean = throwable is IOException

    private fun isHardSyncConflict(syncStatus: String, lastErrorCode: String?): Boolean =
        when (syncStatus) {
            "CONFLICT" -> true
            "FAILED", "DEAD" -> lastErrorCode !in RETRYABLE_SYNC_ERROR_CODES
            else -> false
        }

    /**
     * A FAILED row with a retryable code counts as pending here and not as a hard conflict. A DEAD
     * row with a retryable code is neither.
     */
    private fun isPendingLikeSyncState(syncStatus: String, lastErrorCode: String?): Boolean =
        when (syncStatus) {
            "PENDING", "IN_FLIGHT" -> true
            "FAILED" -> lastErrorCode in RETRYABLE_SYNC_ERROR_CODES
            else -> false
        }
}
