package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.RepairOrderSyncDao

/**
 * These strings are compared against stored status values and must match them exactly.
 */
private const val SYNC_STATUS_PENDING = "PENDING"
private const val SYNC_STATUS_IN_FLIGHT = "IN_FLIGHT"
private const val SYNC_STATUS_FAILED = "FAILED"
private const val SYNC_STATUS_DEAD = "DEAD"
private const val SYNC_STATUS_CONFLICT = "CONFLICT"

class Repository(
    private val invoiceSyncDao: InvoiceSyncDao,
    private val paymentSyncDao: PaymentSyncDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val genericSyncDao: GenericSyncDao
) {
    // Counts hard conflicts and pending changes across the generic, invoice, payment and
    // repair order sync tables, and logs a sample of the conflicting rows if there are any.
    suspend fun getConflictSummary(): ConflictSummary {
        // Runs before any list is read, so whatever rows it resolves are already reflected in the
        // counts and samples below.
        resolveRepairOrderSyncRowsSatisfiedByLocalState()
        // Only these five statuses are read. Rows in any other status never reach either count.
        val generic = buildList {
            addAll(genericSyncDao.listByStatus(SYNC_STATUS_PENDING))
            addAll(genericSyncDao.listByStatus(SYNC_STATUS_IN_FLIGHT))
            addAll(genericSyncDao.listByStatus(SYNC_STATUS_FAILED))
            addAll(genericSyncDao.listByStatus(SYNC_STATUS_DEAD))
            addAll(genericSyncDao.listByStatus(SYNC_STATUS_CONFLICT))
        }
        val invoices = buildList {
            addAll(invoiceSyncDao.listByStatus(SYNC_STATUS_PENDING))
            addAll(invoiceSyncDao.listByStatus(SYNC_STATUS_IN_FLIGHT))
            addAll(invoiceSyncDao.listByStatus(SYNC_STATUS_FAILED))
            addAll(invoiceSyncDao.listByStatus(SYNC_STATUS_DEAD))
            addAll(invoiceSyncDao.listByStatus(SYNC_STATUS_CONFLICT))
        }
        val payments = buildList {
            addAll(paymentSyncDao.listByStatus(SYNC_STATUS_PENDING))
            addAll(paymentSyncDao.listByStatus(SYNC_STATUS_IN_FLIGHT))
            addAll(paymentSyncDao.listByStatus(SYNC_STATUS_FAILED))
            addAll(paymentSyncDao.listByStatus(SYNC_STATUS_DEAD))
            addAll(paymentSyncDao.listByStatus(SYNC_STATUS_CONFLICT))
        }
        val repairOrders = buildList {
            addAll(repairOrderSyncDao.listByStatus(SYNC_STATUS_PENDING))
            addAll(repairOrderSyncDao.listByStatus(SYNC_STATUS_IN_FLIGHT))
            addAll(repairOrderSyncDao.listByStatus(SYNC_STATUS_FAILED))
            addAll(repairOrderSyncDao.listByStatus(SYNC_STATUS_DEAD))
            addAll(repairOrderSyncDao.listByStatus(SYNC_STATUS_CONFLICT))
        }
        // Each row is classified by both its status and its last error code, so a row may count as
        // a hard conflict, as pending, as both or as neither.
        val summary = ConflictSummary(
            genericConflicts = generic.count { isHardSyncConflict(it.syncStatus, it.lastErrorCode) },
            invoiceConflicts = invoices.count { isHardSyncConflict(it.syncStatus, it.lastErrorCode) },
            paymentConflicts = payments.count { isHardSyncConflict(it.syncStatus, it.lastErrorCode) },
            repairOrderConflicts = repairOrders.count { isHardSyncConflict(it.syncStatus, it.lastErrorCode) },
            pendingGenericChanges = generic.count { isPendingLikeSyncState(it.syncStatus, it.lastErrorCode) },
            pendingInvoiceChanges = invoices.count { isPendingLikeSyncState(it.syncStatus, it.lastErrorCode) },
            pendingPaymentChanges = payments.count { isPendingLikeSyncState(it.syncStatus, it.lastErrorCode) },
            pendingRepairOrderChanges = repairOrders.count { isPendingLikeSyncState(it.syncStatus, it.lastErrorCode) }
        )
        // A summary with pending changes but no hard conflicts logs nothing.
        if (summary.genericConflicts > 0 || summary.invoiceConflicts > 0 || summary.paymentConflicts > 0 || summary.repairOrderConflicts > 0) {
            // Samples are capped at 6 generic and repair rows and 4 invoice and payment rows. With
            // 10 invoice conflicts, the count still reports 10 but only the first 4 are listed. A
            // null error code prints as "-".
            val genericSample = generic
                .filter { isHardSyncConflict(it.syncStatus, it.lastErrorCode) }
                .take(6)
                .joinToString(" | ") {
                    "${it.operationType}:${it.entityType}:${it.entityId}:${it.syncStatus}:${it.lastErrorCode ?: "-"}"
                }
            val repairSample = repairOrders
                .filter { isHardSyncConflict(it.syncStatus, it.lastErrorCode) }
                .take(6)
                .joinToString(" | ") {
                    "repair:${it.repairOrderId}:${it.syncStatus}:${it.lastErrorCode ?: "-"}"
                }
            val invoiceSample = invoices
                .filter { isHardSyncConflict(it.syncStatus, it.lastErrorCode) }
                .take(4)
                .joinToString(" | ") {
                    "invoice:${it.invoiceId}:${it.syncStatus}:${it.lastErrorCode ?: "-"}"
                }
            val paymentSample = payments
                .filter { isHardSyncConflict(it.syncStatus, it.lastErrorCode) }
                .take(4)
                .joinToString(" | ") {
                    "payment:${it.paymentId}:${it.syncStatus}:${it.lastErrorCode ?: "-"}"
                }
            // Blank samples are dropped so the " || " separator never joins empty segments.
            syncLog(
                "conflict summary hard generic=${summary.genericConflicts} " +
                    "repair=${summary.repairOrderConflicts} invoice=${summary.invoiceConflicts} " +
                    "payment=${summary.paymentConflicts} details=${listOf(genericSample, repairSample, invoiceSample, paymentSample).filter { it.isNotBlank() }.joinToString(" || ")}"
            )
        }
        return summary
    }

}
