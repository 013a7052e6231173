package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity

class Repository(
    private val genericSyncDao: GenericSyncDao,
) {

    /**
     * Moves repair order updates that failed with ENTITY_NOT_FOUND back to PENDING
     * while a create for the same repair order is still queued.
     */
    private suspend fun requeueRepairOrderUpdatesWaitingForCreate(now: Long) {
        // A create still counts as queued while FAILED or IN_FLIGHT, not only PENDING. A DEAD
        // create does not count, so its updates stay where they are.
        val pending = buildList<GenericSyncEntity> {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
        }
        val pendingCreateRepairOrderIds = pending
            .asSequence()
            .filter { it.entityType == "REPAIR_ORDER" && it.operation == "CREATE" }
            .map { it.entityId }
            .toSet()
        // With no queued create there is nothing to wait on, so the FAILED and DEAD lists are
        // never read.
        if (pendingCreateRepairOrderIds.isEmpty()) return

        // DEAD updates are revived too, not only FAILED ones.
        val failedAndDead = buildList<GenericSyncEntity> {
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("DEAD"))
        }
        val requeueTargets = failedAndDead.filter { entity ->
            entity.entityType == "REPAIR_ORDER" &&
                entity.operation == "UPDATE" &&
                entity.entityId in pendingCreateRepairOrderIds &&
                entity.lastErrorCode == "ENTITY_NOT_FOUND"
        }

        // nextAttemptAt = now makes each update eligible at once. Its ENTITY_NOT_FOUND code is
        // replaced by DEPENDENCY_PENDING.
        requeueTargets.forEach { entity ->
            genericSyncDao.update(
                entity.copy(
                    status = "PENDING",
                    lastErrorCode = "DEPENDENCY_PENDING",
                    nextAttemptAt = now,
                ),
            )
            syncLog("requeued repair update waiting for create sync: entity=${entity.entityId}")
        }
    }

}
