package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.remote.DiagnosisIssuePayload
import com.squareup.moshi.JsonAdapter
import java.util.UUID

/**
 * Mutations are queued as JSON rows through genericSyncDao, with one entity type and operation
 * name per row.
 */
class Repository(
    private val repairOrderDao: RepairOrderDao,
    private val genericSyncDao: GenericSyncDao,
    private val triggerSync: () -> Unit,
    private val repairOrderPayloadAdapter: JsonAdapter<GenericRepairOrderPayload>,
    private val repairOrderItemPayloadAdapter: JsonAdapter<GenericRepairOrderItemPayload>,
) {
    companion object {
        private const val ENTITY_REPAIR_ORDER = "REPAIR_ORDER"
        private const val ENTITY_REPAIR_ORDER_ITEM = "REPAIR_ORDER_ITEM"
        private const val OP_CREATE = "CREATE"
        private const val OP_UPDATE = "UPDATE"
        private const val OP_DELETE = "DELETE"
    }

    suspend fun enqueueRepairOrderUpdate(
        repairOrderId: String,
        vehicleId: String?,
        complaint: String?,
        diagnosisIssues: List<DiagnosisIssuePayload>?,
        priority: String?,
        mileage: Int?,
        checkInBodyCondition: String?,
        checkInColor: String?,
        checkInNotes: String?,
        assignedTo: String?,
        expectedVersion: Int,
    ) {
        // This check runs before anything is serialized or queued, so if it throws, no mutation is
        // enqueued.
        requireRepairOrderWorkEditable(repairOrderId)
        val payload = GenericRepairOrderPayload(
            vehicleId = vehicleId,
            complaint = complaint,
            diagnosisIssues = diagnosisIssues,
            priority = priority,
            mileage = mileage,
            checkInBodyCondition = checkInBodyCondition,
            checkInColor = checkInColor,
            checkInNotes = checkInNotes,
            assignedTo = assignedTo,
            expectedVersion = expectedVersion,
        )
        val rawPayload = repairOrderPayloadAdapter.toJson(payload)
        enqueueGenericMutation(
            entityType = ENTITY_REPAIR_ORDER,
            entityId = repairOrderId,
            operation = OP_UPDATE,
            payload = rawPayload,
        )
    }

    suspend fun enqueueRepairOrderDelete(
        repairOrderId: String,
        expectedVersion: Int,
    ) {
        // Only the expected version goes into the delete payload. Because it is an Int, the string
        // template always yields valid JSON, for example {"expectedVersion":3}.
        enqueueGenericMutation(
            entityType = ENTITY_REPAIR_ORDER,
            entityId = repairOrderId,
            operation = OP_DELETE,
            payload = """{"expectedVersion":$expectedVersion}""",
        )
    }

    suspend fun enqueueRepairOrderItemCreate(
        repairOrderId: String,
        expectedOrderVersion: Int,
        type: String,
        linkedIssueId: String?,
        referenceId: String?,
        description: String?,
        quantity: Double,
        unitPrice: Double,
        localItemId: String? = null,
    ): String {
        requireRepairOrderWorkEditable(repairOrderId)
        val payload = GenericRepairOrderItemPayload(
            repairOrderId = repairOrderId,
            expectedOrderVersion = expectedOrderVersion,
            type = type,
            linkedIssueId = linkedIssueId,
            referenceId = referenceId,
            description = description,
            quantity = quantity,
            unitPrice = unitPrice,
        )
        // A caller-supplied localItemId keeps the queued create under an id the caller already
        // uses. Otherwise a fresh random UUID becomes the entity id.
        val entityId = localItemId ?: UUID.randomUUID().toString()
        val rawPayload = repairOrderItemPayloadAdapter.toJson(payload)
        return enqueueGenericMutation(
            entityType = ENTITY_REPAIR_ORDER_ITEM,
            entityId = entityId,
            operation = OP_CREATE,
            payload = rawPayload,
        )
    }

    suspend fun enqueueRepairOrderItemUpdate(
        itemId: String,
        repairOrderId: String,
        expectedOrderVersion: Int,
        expectedItemVersion: Int,
        type: String?,
        linkedIssueId: String?,
        referenceId: String?,
        description: String?,
        quantity: Double?,
        unitPrice: Double?,
    ): String {
        // Item updates carry both the parent order version and the item version. Item creates
        // carry only the order version.
        val payload = GenericRepairOrderItemPayload(
            repairOrderId = repairOrderId,
            expectedOrderVersion = expectedOrderVersion,
            expectedItemVersion = expectedItemVersion,
            type = type,
            linkedIssueId = linkedIssueId,
            referenceId = referenceId,
            description = description,
            quantity = quantity,
            unitPrice = unitPrice,
        )
        val rawPayload = repairOrderItemPayloadAdapter.toJson(payload)
        return enqueueGenericMutation(
            entityType = ENTITY_REPAIR_ORDER_ITEM,
            entityId = itemId,
            operation = OP_UPDATE,
            payload = rawPayload,
        )
    }

    suspend fun enqueueRepairOrderItemDelete(
        itemId: String,
        repairOrderId: String,
        expectedOrderVersion: Int,
        expectedItemVersion: Int,
    ): String {
        // Only the parent id and the two versions are set here. The item's own id travels as the
        // entity id.
        val payload = GenericRepairOrderItemPayload(
            repairOrderId = repairOrderId,
            expectedOrderVersion = expectedOrderVersion,
            expectedItemVersion = expectedItemVersion,
        )
        val rawPayload = repairOrderItemPayloadAdapter.toJson(payload)
        return enqueueGenericMutation(
            entityType = ENTITY_REPAIR_ORDER_ITEM,
            entityId = itemId,
            operation = OP_DELETE,
            payload = rawPayload,
        )
    }

    suspend fun rewritePendingRepairOrderItemCreateIfPresent(
        itemId: String,
        repairOrderId: String,
        type: String?,
        linkedIssueId: String?,
        referenceId: String?,
        description: String?,
        quantity: Double,
        unitPrice: Double,
    ): String? {
        // Only the first active CREATE row for this item is rewritten. With no such row this
        // returns null, and the caller gets no queue id.
        val existingCreate = genericSyncDao
            .listActiveByEntity(ENTITY_REPAIR_ORDER_ITEM, itemId)
            .firstOrNull { it.operation == OP_CREATE }
            ?: return null
        // When the parent order is not stored locally, the expected order version falls back to 1.
        // coerceAtLeast also lifts a stored 0 or a negative version to 1, so the rewritten create
        // always carries an expected version of at least 1.
        val parentVersion = repairOrderDao.findById(repairOrderId)?.version ?: 1
        val payload = GenericRepairOrderItemPayload(
            repairOrderId = repairOrderId,
            expectedOrderVersion = parentVersion.coerceAtLeast(1),
            type = type,
            linkedIssueId = linkedIssueId,
            referenceId = referenceId,
            description = description,
            quantity = quantity,
            unitPrice = unitPrice,
        )
        val now = System.currentTimeMillis()
        // Reset the queued create so it is retried from scratch with the new payload
        val updated = existingCreate.copy(
            payload = repairOrderItemPayloadAdapter.toJson(payload),
            status = "PENDING",
            updatedAt = now,
            attemptCount = 0,
            nextRetryAt = null,
            lastError = null,
        )
        genericSyncDao.update(updated)
        syncLog("repair-item pending create rewritten: entity=$itemId")
        triggerSync()
        // This returns the id of the queue row, not the item id.
        return existingCreate.id
    }

    suspend fun cancelPendingRepairOrderItemCreateIfPresent(
        itemId: String,
    ): Boolean {
        val existingCreate = genericSyncDao
            .listActiveByEntity(ENTITY_REPAIR_ORDER_ITEM, itemId)
            .firstOrNull { it.operation == OP_CREATE }
            ?: return false
        // The queued create is removed outright. Unlike the rewrite, this does not call
        // triggerSync.
        genericSyncDao.deleteById(existingCreate.id)
        syncLog("repair-item pending create canceled: entity=$itemId")
        return true
    }

}
