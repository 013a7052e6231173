package com.belterix.app

import com.belterix.data.local.RepairOrderItemEntity
import com.belterix.data.repository.Repository
import com.belterix.feature.dashboard.DashboardActions
import java.math.BigDecimal

class AppDashboardActions(
    private val coordinator: AppSessionCoordinator,
    private val repository: Repository
) : DashboardActions {
    // Applies a change to a local repair order item, adjusts the part usage of the old and new
    // references, queues the change for sync and then refreshes the session snapshot.
    override suspend fun updateRepairItem(
        repairOrderId: String,
        itemId: String,
        expectedOrderVersion: Int,
        expectedItemVersion: Int,
        type: String?,
        referenceId: String?,
        description: String?,
        quantity: Double?,
        unitPrice: Double?
    ) {
        runExclusiveMutation<Unit>("repair-item-update:$itemId") {
            val item: RepairOrderItemEntity = repository.findLocalRepairOrderItem(itemId)
                ?: throw IllegalStateException("Repair item not found")
            val now = System.currentTimeMillis()
            // A null argument keeps the stored value, so callers pass only the fields that
            // changed.
            val nextType = type ?: item.type
            val nextReferenceId = referenceId ?: item.referenceId
            val nextDescription = description ?: item.description
            val nextQuantity = quantity ?: item.quantity.toDoubleOrNull() ?: throw IllegalStateException("Invalid quantity")
            val nextUnitPrice = unitPrice ?: item.unitPrice.toDoubleOrNull() ?: throw IllegalStateException("Invalid price")

            repository.healRepairOrderItemSyncState(repairOrderId)

            // Going through toString gives the short decimal form rather than the binary
            // expansion. For example, quantity 2.0 and price 12.50 are stored as "2", "12.5" and
            // total "25".
            val quantityText = BigDecimal(nextQuantity.toString()).stripTrailingZeros().toPlainString()
            val unitPriceText = BigDecimal(nextUnitPrice.toString()).stripTrailingZeros().toPlainString()
            val totalText = BigDecimal((nextQuantity * nextUnitPrice).toString()).stripTrailingZeros().toPlainString()
            val updated = item.copy(
                type = nextType,
                referenceId = nextReferenceId,
                description = nextDescription,
                quantity = quantityText,
                unitPrice = unitPriceText,
                totalAmount = totalText,
                version = item.version + 1,
                updatedAt = now
            )
            val oldPartId = item.referenceId.takeIf { item.type.equals("PART", ignoreCase = true) }
            val newPartId = nextReferenceId.takeIf { nextType.equals("PART", ignoreCase = true) }
            // An unparsable stored quantity counts as zero, so nothing is restored for it.
            val oldQuantity = item.quantity.toDoubleOrNull() ?: 0.0
            
            repository.updateRepairOrderItemLocal(updated)
            
            // For the same part only the difference is applied. For example, changing 3 to 5
            // reflects 2, and changing 5 to 3 restores 2.
            if (oldPartId != null && newPartId != null && oldPartId == newPartId) {
                val diff = nextQuantity - oldQuantity
                if (diff > 0) repository.reflectLocalRepairPartUsage(oldPartId, diff)
                else if (diff < 0) repository.restoreLocalRepairPartUsage(oldPartId, -diff)
            } else {
                // For a different or removed part, the old quantity is returned in full before the
                // new part is charged.
                if (oldPartId != null && oldPartId != newPartId) {
                    repository.restoreLocalRepairPartUsage(oldPartId, oldQuantity)
                    if (newPartId != null) repository.reflectLocalRepairPartUsage(newPartId, nextQuantity)
                }
                if (oldPartId == null && newPartId != null) repository.reflectLocalRepairPartUsage(newPartId, nextQuantity)
            }

            try {
                // Rewrite a pending create or update for this item before queuing a new update.
                try { 
                    repository.rewritePendingRepairOrderItemCreateIfPresent(
                        itemId, repairOrderId, nextType, item.linkedIssueId, nextReferenceId, nextDescription, nextQuantity, nextUnitPrice
                    )?.let { syncId ->
                        syncQueuedMutationBestEffort(syncId)
                        // A rewritten pending entry already carries the new values, so no separate
                        // update is queued.
                        return@runExclusiveMutation
                    }

                    repository.rewritePendingRepairOrderItemUpdateIfPresent(
                        itemId, repairOrderId, nextType, item.linkedIssueId, nextReferenceId, nextDescription, nextQuantity, nextUnitPrice
                    )?.let { syncId ->
                        syncQueuedMutationBestEffort(syncId)
                        return@runExclusiveMutation
                    }

                    val syncId = repository.enqueueRepairOrderItemUpdate(
                        itemId, repairOrderId, expectedOrderVersion.coerceAtLeast(1), item.version,
                        nextType, item.linkedIssueId, nextReferenceId, nextDescription,
                        nextQuantity, nextUnitPrice
                    )
                    syncQueuedMutationBestEffort(syncId)
                } catch (error: Throwable) { 
                    // Heal and queue again against the current row version; if that fails too and the
                    // first error was an IllegalStateException, roll back the local change and rethrow.
                    val retry = runCatching {
                        repository.healRepairOrderItemSyncState(repairOrderId)
                        val current = repository.findLocalRepairOrderItem(itemId)
                        val syncId = repository.enqueueRepairOrderItemUpdate(
                            itemId, repairOrderId, expectedOrderVersion.coerceAtLeast(1),
                            (current?.version ?: (item.version + 1)).coerceAtLeast(1),
                            nextType, item.linkedIssueId, nextReferenceId, nextDescription,
                            nextQuantity, nextUnitPrice
                        )
                        syncQueuedMutationBestEffort(syncId)
                    }
                    if (retry.isSuccess) return@runExclusiveMutation
                    // Only an IllegalStateException from the first attempt undoes the local edit.
                    // Any other error leaves the edit and the usage changes in place and is not
                    // rethrown.
                    if (error is IllegalStateException) {
                        repository.updateRepairOrderItemLocal(item)
                        // These branches apply the exact inverse of the usage adjustments made
                        // after the local update.
                        if (oldPartId != null && newPartId != null && oldPartId == newPartId) {
                            val diff = nextQuantity - oldQuantity
                            if (diff > 0) repository.restoreLocalRepairPartUsage(oldPartId, diff)
                            else if (diff < 0) repository.reflectLocalRepairPartUsage(oldPartId, -diff)
                        } else {
                            if (oldPartId != null && oldPartId != newPartId) {
                                if (newPartId != null) repository.restoreLocalRepairPartUsage(newPartId, nextQuantity)
                                repository.reflectLocalRepairPartUsage(oldPartId, oldQuantity)
                            }
                            if (oldPartId == null && newPartId != null) repository.restoreLocalRepairPartUsage(newPartId, nextQuantity)
                        }
                        throw error
                    }
                }
            } finally {
                // Runs after success, after an early return and after a rethrow.
                coordinator.refreshSnapshotNow()
            }
        }
    }
}
