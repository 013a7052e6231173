package com.belterix.data.repository

import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.RepairOrderSyncEntity

class Repository(
    private val repairOrderSyncDao: RepairOrderSyncDao
) {
    // Requeues failed, dead and conflicting status transitions that failed on a version conflict,
    // basing them on the server's current version (or the last known one when the server gives none).
    private suspend fun healRepairStatusVersionConflicts(now: Long) {
        val healable = buildList<RepairOrderSyncEntity> {
            addAll(repairOrderSyncDao.listByStatus("FAILED"))
            addAll(repairOrderSyncDao.listByStatus("DEAD"))
            addAll(repairOrderSyncDao.listByStatus("CONFLICT"))
        }.filter { operation ->
            operation.operation == "STATUS_TRANSITION" &&
                operation.lastErrorCode == "VERSION_CONFLICT"
        }

        healable.forEach { operation ->
            val serverExpectedVersion = fetchServerRepairOrderVersion(operation.repairOrderId)
            // When the server gives no version, this falls back to the stored server version, then
            // to the operation's own expected version, so a base is always chosen.
            val nextBaseVersion = serverExpectedVersion
                ?: operation.serverVersion
                ?: operation.expectedVersion
            // Replacing VERSION_CONFLICT with REFRESHED_VERSION keeps a requeued operation out of
            // later heal passes until it conflicts again, and retryCount restarts at zero.
            repairOrderSyncDao.update(
                operation.copy(
                    expectedVersion = nextBaseVersion,
                    state = "PENDING",
                    retryCount = 0,
                    serverVersion = nextBaseVersion,
                    lastErrorCode = "REFRESHED_VERSION",
                    updatedAt = now
                )
            )
            syncLog(
                "requeued repair status version conflict with refreshed version: " +
                    "repair=${operation.repairOrderId} target=${operation.toStatus} version=$nextBaseVersion"
            )
        }
    }
}
