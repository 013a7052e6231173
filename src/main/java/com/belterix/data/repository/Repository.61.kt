package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.RepairOrderDao
import com.squareup.moshi.JsonAdapter
import java.util.UUID

class Repository(
    private val repairOrderDao: RepairOrderDao,
    private val genericSyncDao: GenericSyncDao,
    private val repairOrderPayloadAdapter: JsonAdapter<GenericRepairOrderPayload>
) {
    private suspend fun recoverOrphanedRepairOrderUpdatesAsCreates(now: Long) {
        // Reads every queued state, so a CREATE that is failed, dead or in conflict still counts
        // as already queued and blocks a second one.
        val pending = buildList {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("DEAD"))
            addAll(genericSyncDao.listByStatus("CONFLICT"))
        }
        val repairRows = pending.filter { it.entityType == "REPAIR_ORDER" }
        val createdIds = repairRows
            .filter { it.operation == "CREATE" }
            .map { it.entityId }
            .toSet()
        // Only updates the server rejected with ENTITY_NOT_FOUND; grouping means each entity is
        // recovered once however many updates it has.
        val updatesByEntity = repairRows
            .filter { it.operation == "UPDATE" && it.lastErrorCode == "ENTITY_NOT_FOUND" }
            .groupBy { it.entityId }

        updatesByEntity.forEach { (entityId, updates) ->
            val order = repairOrderDao.findById(entityId)
            // With no local row there is nothing to rebuild a create from, so every active row for
            // the entity is resolved.
            if (order == null) {
                // Entity missing remotely and locally: this sync item cannot succeed.
                genericSyncDao.resolveActiveByEntity(
                    entityType = "REPAIR_ORDER",
                    entityId = entityId,
                    now = now
                )
                syncLog("cleared orphan repair sync rows without local order: entity=$entityId")
                return@forEach
            }
            // Enqueue a CREATE only when none exists, to avoid duplicates. It is built from the
            // current local row, so it already holds what the updates carried.
            if (entityId !in createdIds) {
                val recoveredPayload = GenericRepairOrderPayload(
                    id = order.id,
                    vehicleId = order.vehicleId,
                    complaint = order.complaint,
                    diagnosisIssues = decodeDiagnosisIssuesJson(order.diagnosisIssuesJson),
                    priority = order.priority,
                    mileage = order.mileage,
                    checkInBodyCondition = order.checkInBodyCondition,
                    checkInColor = order.checkInColor,
                    checkInNotes = order.checkInNotes,
                    assignedTo = order.assignedTo,
                    customerSignatureType = null
                )
                genericSyncDao.upsert(
                    GenericSyncEntity(
                        id = UUID.randomUUID().toString(),
                        entityType = "REPAIR_ORDER",
                        entityId = order.id,
                        operation = "CREATE",
                        payloadJson = repairOrderPayloadAdapter.toJson(recoveredPayload),
                        status = "PENDING",
                        retryCount = 0,
                        lastErrorCode = null,
                        lastError = null,
                        createdAt = now,
                        updatedAt = now
                    )
                )
                syncLog("recovered missing repair create from local order: entity=$entityId")
            }
            // These updates are retired as SYNCED because the recovered or existing CREATE now
            // carries the order's state.
            updates.forEach { update ->
                genericSyncDao.update(update.copy(status = "SYNCED", lastError = null, updatedAt = now))
            }
            syncLog("retired orphan repair updates after create recovery: entity=$entityId count=${updates.size}")
        }
    }

    /**
     * FAILED and DEAD rows that pass shouldRetryGenericFailure go back to PENDING with retryCount
     * restarted at zero.
     */
    private suspend fun requeueRetryableGenericFailures(now: Long) {
        val retryable = buildList {
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("DEAD"))
        }.filter { shouldRetryGenericFailure(it) }
        retryable.forEach { record ->
            genericSyncDao.update(
                record.copy(
                    status = "PENDING",
                    retryCount = 0,
                    updatedAt = now
                )
            )
            syncLog(
                "requeued retryable generic failure: ${record.entityType}.${record.operation} entity=${record.entityId} " +
                    "code=${record.lastErrorCode}"
            )
        }
    }

}
