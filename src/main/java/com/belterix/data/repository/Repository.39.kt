package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.RepairOrderSyncEntity

private val PAYMENT_RECOVERY_ACTIONS = setOf(
    "REFRESHED_VERSION",
    "RETRY_FINALIZE_INVOICE",
    "FINANCIAL_LOCKED"
)

class Repository(
    private val invoiceDao: InvoiceDao,
    private val paymentSyncDao: PaymentSyncDao,
    private val genericSyncDao: GenericSyncDao
) {
    // Returns true while a DELIVERED/CLOSED status change has to wait for the repair order's
    // invoice and payments to finish syncing.
    private suspend fun shouldDeferRepairStatusUntilFinancialSync(
        repairOrder: RepairOrderSyncEntity
    ): Boolean {
        // Comparison is case-insensitive, and other statuses are never deferred.
        val normalizedTargetStatus = repairOrder.toStatus.uppercase()
        if (normalizedTargetStatus !in setOf("DELIVERED", "CLOSED")) {
            return false
        }

        // A locally queued invoice does not count; fall back to the backend copy.
        val localInvoice =
            invoiceDao.findLatestByRepairOrderId(repairOrder.repairOrderId)
                ?.takeUnless { it.id.startsWith("queued-") }
                ?: run {
                    // With no remote invoice either, the status change waits.
                    val remoteInvoice = findRemoteInvoiceByRepairOrderId(repairOrder.repairOrderId)
                        ?: return true
                    upsertRemoteInvoice(remoteInvoice, repairOrder.repairOrderId)
                }

        val hasPendingInvoiceFinalization =
            buildList {
                addAll(genericSyncDao.listByStatus("PENDING"))
                addAll(genericSyncDao.listByStatus("FAILED"))
                addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
                addAll(genericSyncDao.listByStatus("CONFLICT"))
                addAll(genericSyncDao.listByStatus("DEAD"))
            }.any {
                it.entityType == "INVOICE" &&
                    it.operation == "CREATE_AND_FINALIZE" &&
                    it.entityId == repairOrder.repairOrderId
            }
        if (hasPendingInvoiceFinalization) {
            genericSyncDao.resolveActiveByKey(
                entityType = "INVOICE",
                entityId = repairOrder.repairOrderId,
                operation = "CREATE_AND_FINALIZE",
                resolvedAt = System.currentTimeMillis()
            )
        }

        val paymentRecords =
            buildList {
                addAll(paymentSyncDao.listByStatus("PENDING"))
                addAll(paymentSyncDao.listByStatus("FAILED"))
                addAll(paymentSyncDao.listByStatus("IN_FLIGHT"))
                addAll(paymentSyncDao.listByStatus("CONFLICT"))
                addAll(paymentSyncDao.listByStatus("DEAD"))
            }
                .filter { paymentRecord ->
                    paymentRecord.invoiceId == localInvoice.id ||
                        paymentRecord.invoiceId.startsWith("queued-")
                }

        for (paymentRecord in paymentRecords) {
            var current = paymentRecord
            // Checked before rebinding, so a payment already in flight is never touched here.
            if (current.syncStatus == "IN_FLIGHT") {
                return true
            }

            // A null result keeps the record unchanged.
            current = rebindQueuedPaymentRecordIfNeeded(current) ?: current
            if (
                current.syncStatus in setOf("CONFLICT", "DEAD") &&
                current.lastErrorCode in
                    (RETRYABLE_SYNC_ERROR_CODES + PAYMENT_RECOVERY_ACTIONS)
            ) {
                // A retryable or recovery error code re-queues a CONFLICT or DEAD payment with a
                // fresh attempt count, so the sync below tries it again.
                current =
                    current.copy(
                        syncStatus = "PENDING",
                        attemptCount = 0,
                        updatedAt = System.currentTimeMillis()
                    )
                paymentSyncDao.update(current)
            }

            val syncOutcome = syncPaymentMutation(current)
            // Any outcome other than SYNCED defers the status change, and the remaining payments
            // are not attempted.
            if (syncOutcome != MutationSyncOutcome.SYNCED) {
                return true
            }
        }

        // False only when every matching payment reported SYNCED, which includes having no
        // matching payments at all.
        return false
    }
}
