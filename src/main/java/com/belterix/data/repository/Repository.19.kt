package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderItemDao
import com.squareup.moshi.JsonAdapter

class Repository(
    private val repairOrderDao: RepairOrderDao,
    private val repairOrderItemDao: RepairOrderItemDao,
    private val genericSyncDao: GenericSyncDao,
    private val triggerSync: () -> Unit,
    private val repairOrderItemPayloadAdapter: JsonAdapter<GenericRepairOrderItemPayload>
) {

    suspend fun rewritePendingRepairOrderItemUpdateIfPresent(
        itemId: String,
        repairOrderId: String,
        type: String,
        linkedIssueId: String?,
        referenceId: String?,
        description: String,
        quantity: Double,
        unitPrice: Double
    ): String? {
        // Only an already queued UPDATE is rewritten. A null result tells the caller that nothing
        // was queued.
        val pendingUpdate = genericSyncDao.listActiveByEntity("REPAIR_ORDER_ITEM", itemId)
            .firstOrNull { it.operation == "UPDATE" }
            ?: return null

        // Keep the versions the queued mutation was based on; fall back to the local rows otherwise.
        val existingPayload = repairOrderItemPayloadAdapter.fromJson(pendingUpdate.payload)
        // A stored version of 0 or below is raised to 1, and a missing local row also yields 1.
        val parentVersion = existingPayload?.expectedOrderVersion
            ?: repairOrderDao.findById(repairOrderId)?.version?.coerceAtLeast(1)
            ?: 1
        val baseVersion = existingPayload?.expectedItemVersion
            ?: repairOrderItemDao.findById(itemId)?.version?.coerceAtLeast(1)
            ?: 1

        val updatePayload = GenericRepairOrderItemPayload(
            repairOrderId = repairOrderId,
            expectedOrderVersion = parentVersion,
            expectedItemVersion = baseVersion,
            type = type,
            linkedIssueId = linkedIssueId,
            referenceId = referenceId,
            description = description,
            quantity = quantity,
            unitPrice = unitPrice
        )
        val payload = repairOrderItemPayloadAdapter.toJson(updatePayload)
        // The queued row is overwritten in place and keeps its id, so one item never has two
        // queued updates. Clearing the retry state makes it eligible to send again at once.
        genericSyncDao.update(
            pendingUpdate.copy(
                payload = payload,
                status = "PENDING",
                retryCount = 0,
                lastError = null,
                nextRetryAt = null,
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("repair-item pending update rewritten: entity=$itemId")
        triggerSync()
        return pendingUpdate.id
    }

    suspend fun replacePendingRepairOrderItemMutationWithDeleteIfPresent(
        itemId: String,
        repairOrderId: String
    ): String? {
        // Whichever UPDATE or DELETE comes first in the active list is reused.
        val pendingMutation = genericSyncDao.listActiveByEntity("REPAIR_ORDER_ITEM", itemId)
            .firstOrNull { it.operation == "UPDATE" || it.operation == "DELETE" }
            ?: return null

        val existingPayload = repairOrderItemPayloadAdapter.fromJson(pendingMutation.payload)
        val parentVersion = existingPayload?.expectedOrderVersion
            ?: repairOrderDao.findById(repairOrderId)?.version?.coerceAtLeast(1)
            ?: 1
        val baseVersion = existingPayload?.expectedItemVersion
            ?: repairOrderItemDao.findById(itemId)?.version?.coerceAtLeast(1)
            ?: 1

        // A delete carries only the parent id and the expected versions, so every content field is
        // null.
        val deletePayload = GenericRepairOrderItemPayload(
            repairOrderId = repairOrderId,
            expectedOrderVersion = parentVersion,
            expectedItemVersion = baseVersion,
            type = null,
            linkedIssueId = null,
            referenceId = null,
            description = null,
            quantity = null,
            unitPrice = null
        )
        val payload = repairOrderItemPayloadAdapter.toJson(deletePayload)
        // An active UPDATE is turned into a DELETE here, so the item's queued content changes are
        // dropped rather than sent first.
        genericSyncDao.update(
            pendingMutation.copy(
                operation = "DELETE",
                payload = payload,
                status = "PENDING",
                retryCount = 0,
                lastError = null,
                nextRetryAt = null,
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("repair-item pending mutation replaced with delete: entity=$itemId")
        triggerSync()
        return pendingMutation.id
    }

    suspend fun hasUnresolvedRepairOrderItemSync(repairOrderId: String): Boolean {
        return unresolvedRepairOrderItemSyncRecords(repairOrderId).isNotEmpty()
    }

}
