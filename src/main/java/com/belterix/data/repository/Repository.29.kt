package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.RepairOrderSyncEntity

class Repository(
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val genericSyncDao: GenericSyncDao,
) {
    // Puts failed, dead or conflicting transitions to CLOSED that were rejected with
    // VALIDATION_FAILED, FINANCIAL_LOCKED or UNKNOWN back into the PENDING queue.
    private suspend fun healDueLaterCloseStatusFailures(now: Long) {
        // The three statuses are read by separate queries and merged; if all come back empty,
        // nothing is updated.
        val repairFailures = buildList<RepairOrderSyncEntity> {
            addAll(repairOrderSyncDao.listByStatus("FAILED"))
            addAll(repairOrderSyncDao.listByStatus("DEAD"))
            addAll(repairOrderSyncDao.listByStatus("CONFLICT"))
        }
        repairFailures
            .filter {
                // Only toStatus ignores case; operation and lastErrorCode must match exactly.
                it.operation == "STATUS_TRANSITION" &&
                    it.toStatus.equals("CLOSED", ignoreCase = true) &&
                    it.lastErrorCode in setOf(
                        "VALIDATION_FAILED",
                        "FINANCIAL_LOCKED",
                        "UNKNOWN",
                    )
            }
            .forEach {
                // The RETRY_ code no longer matches the filter, so a row is requeued once per
                // failure and again only if a later failure sets a matching code.
                repairOrderSyncDao.update(
                    it.copy(
                        status = "PENDING",
                        syncAttempts = 0,
                        lastErrorCode = "RETRY_CLOSE_DUE_HEAL",
                        updatedAt = now,
                    ),
                )
                // `it` is the row from before the copy, so the logged code is the rejection code,
                // not RETRY_CLOSE_DUE_HEAL.
                syncLog("requeued due-later close status failure: repair=${it.repairOrderId} code=${it.lastErrorCode}")
            }
    }

    // Puts failed, dead or conflicting status transitions that ended with INTERNAL_ERROR
    // back into the PENDING queue.
    private suspend fun healMisclassifiedRepairTransitionConflicts(now: Long) {
        val repairFailures = buildList<RepairOrderSyncEntity> {
            addAll(repairOrderSyncDao.listByStatus("FAILED"))
            addAll(repairOrderSyncDao.listByStatus("DEAD"))
            addAll(repairOrderSyncDao.listByStatus("CONFLICT"))
        }
        repairFailures
            .filter {
                // A CLOSED transition with INTERNAL_ERROR is taken here, not by the close heal,
                // whose code set leaves INTERNAL_ERROR out.
                it.operation == "STATUS_TRANSITION" && it.lastErrorCode == "INTERNAL_ERROR"
            }
            .forEach {
                // Resetting syncAttempts to 0 gives the requeued row a fresh retry count.
                repairOrderSyncDao.update(
                    it.copy(
                        status = "PENDING",
                        syncAttempts = 0,
                        lastErrorCode = "RETRY_STATUS_CONFLICT_HEAL",
                        updatedAt = now,
                    ),
                )
                syncLog("requeued misclassified repair transition conflict: repair=${it.repairOrderId} target=${it.toStatus}")
            }
    }

    // Puts failed, dead or conflicting invoice CREATE_AND_FINALIZE entries that were rejected
    // with BAD_REQUEST, VALIDATION_FAILED or UNKNOWN back into the PENDING queue.
    private suspend fun requeueInvoiceCreateFailuresAfterOfflineStatusHeal(now: Long) {
        val failures = buildList<GenericSyncEntity> {
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("DEAD"))
            addAll(genericSyncDao.listByStatus("CONFLICT"))
        }
        failures
            .filter {
                it.entityType == "INVOICE" &&
                    it.operation == "CREATE_AND_FINALIZE" &&
                    it.lastErrorCode in setOf(
                        "BAD_REQUEST",
                        "VALIDATION_FAILED",
                        "UNKNOWN",
                    )
            }
            .forEach {
                genericSyncDao.update(
                    it.copy(
                        status = "PENDING",
                        syncAttempts = 0,
                        lastErrorCode = "RETRY_INVOICE_STATUS_HEAL",
                        updatedAt = now,
                    )
                )
                // The value logged as repair= is the entity's entityId.
                syncLog("requeued invoice create after offline status heal: repair=${it.entityId} code=${it.lastErrorCode}")
            }
    }
}
