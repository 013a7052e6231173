package com.belterix.data.repository

import com.belterix.data.local.PaymentSyncDao

class Repository(private val paymentSyncDao: PaymentSyncDao) {

    // Requeues failed, dead and conflicting payment syncs, refreshing the expected invoice version where needed.
    private suspend fun healRetryablePaymentFailures(now: Long) {
        // Gathers candidates from all three failure statuses. Each record is handled only by the
        // first branch its lastErrorCode matches.
        val retryablePayments = buildList {
            addAll(paymentSyncDao.listByStatus("FAILED"))
            addAll(paymentSyncDao.listByStatus("DEAD"))
            addAll(paymentSyncDao.listByStatus("CONFLICT"))
        }
        retryablePayments.forEach { record ->
            if (record.lastErrorCode in RETRYABLE_SYNC_ERROR_CODES) {
                paymentSyncDao.update(
                    record.copy(
                        status = "PENDING",
                        retryCount = 0,
                        updatedAtEpochMs = now
                    )
                )
                syncLog("requeued retryable payment failure: invoice=${record.invoiceId} code=${record.lastErrorCode}")
                return@forEach
            }
            if (record.lastErrorCode == "FINANCIAL_LOCKED") {
                val invoiceSnapshot = resolveAuthoritativeInvoice(record)
                // Version source order is the authoritative invoice snapshot, then the server's
                // version, then the record's existing expectedVersion. resolvedVersion receives
                // the same value.
                val resolvedExpectedVersion = invoiceSnapshot?.version ?: (fetchServerInvoiceVersion(record.invoiceId) ?: record.expectedVersion)
                paymentSyncDao.update(
                    record.copy(
                        expectedVersion = resolvedExpectedVersion,
                        status = "PENDING",
                        retryCount = 0,
                        resolvedVersion = resolvedExpectedVersion,
                        lastCorrectiveAction = "RETRY_FINALIZE_INVOICE",
                        updatedAtEpochMs = now
                    )
                )
                syncLog("requeued payment failure after invoice finalize heal: invoice=${record.invoiceId} version=$resolvedExpectedVersion")
                return@forEach
            }
            if (record.lastErrorCode in setOf("VERSION_CONFLICT", "OVERPAYMENT_BLOCKED")) {
                val invoiceSnapshot = resolveAuthoritativeInvoice(record)
                // A blocked overpayment against an invoice that is already fully paid is marked
                // SYNCED rather than requeued. The totalAmount > 0.0 check stops a zero-total
                // invoice (0.0 >= 0.0) from counting as paid.
                if (record.lastErrorCode == "OVERPAYMENT_BLOCKED" && invoiceSnapshot != null && invoiceSnapshot.totalAmount > 0.0 && invoiceSnapshot.paidAmount >= invoiceSnapshot.totalAmount) {
                    paymentSyncDao.update(
                        record.copy(
                            status = "SYNCED",
                            resolvedVersion = invoiceSnapshot.version,
                            lastCorrectiveAction = null,
                            updatedAtEpochMs = now
                        )
                    )
                    syncLog("resolved overpayment payment replay as already paid: invoice=${record.invoiceId}")
                    return@forEach
                }
                val recoveredExpectedVersion = invoiceSnapshot?.version
                    ?: (fetchServerInvoiceVersion(record.invoiceId) ?: record.expectedVersion)
                paymentSyncDao.update(
                    record.copy(
                        expectedVersion = recoveredExpectedVersion,
                        status = "PENDING",
                        retryCount = 0,
                        resolvedVersion = recoveredExpectedVersion,
                        lastCorrectiveAction = "REFRESHED_VERSION",
                        updatedAtEpochMs = now
                    )
                )
                syncLog("requeued payment failure with refreshed invoice version: invoice=${record.invoiceId} code=${record.lastErrorCode} version=$recoveredExpectedVersion")
                return@forEach
            }
            // UNKNOWN skips the snapshot and asks the server directly. Records with any other
            // error code are left in their current status.
            if (record.lastErrorCode == "UNKNOWN") {
                val recoveredExpectedVersion = fetchServerInvoiceVersion(record.invoiceId) ?: record.expectedVersion
                paymentSyncDao.update(
                    record.copy(
                        expectedVersion = recoveredExpectedVersion,
                        status = "PENDING",
                        retryCount = 0,
                        resolvedVersion = recoveredExpectedVersion,
                        lastCorrectiveAction = "REFRESHED_VERSION",
                        updatedAtEpochMs = now
                    )
                )
                syncLog("requeued unknown payment failure with refreshed invoice version: invoice=${record.invoiceId} version=$recoveredExpectedVersion")
            }
        }
    }

}
