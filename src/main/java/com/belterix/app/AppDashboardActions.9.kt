package com.belterix.app

import com.belterix.data.repository.Repository
import com.belterix.feature.dashboard.DashboardActions

class AppDashboardActions(
    internal val coordinator: AppSessionCoordinator,
    internal val repository: Repository,
) : DashboardActions {
    override suspend fun deleteRepairItem(repairOrderId: String, itemId: String, expectedOrderVersion: Int, expectedItemVersion: Int) {
        // Keyed per item, so two deletes of the same item run one after another.
        runExclusiveMutation<Unit>("repair-item-delete:$itemId") {
            repository.healRepairOrderItemSyncState(repairOrderId)
            val current = repository.findLocalRepairOrderItem(itemId) ?: error("Repair item not found")
            val partId = current.referenceId.takeIf { current.type.equals("PART", ignoreCase = true) }
            // A quantity that does not parse counts as zero, so part usage is then restored and
            // re-reflected by nothing.
            val previousQuantity = current.quantity.toDoubleOrNull() ?: 0.0
            repository.deleteRepairOrderItemLocal(itemId)
            partId?.let { repository.restoreLocalRepairPartUsage(it, previousQuantity) }
            try {
                // A still-pending create means the server never received this item, so cancelling
                // it is the whole delete and nothing is queued.
                if (repository.cancelPendingRepairOrderItemCreateIfPresent(itemId)) {
                    coordinator.refreshSnapshotNow()
                    return@runExclusiveMutation
                }
                // A queued edit for this item becomes the delete rather than a second queued
                // mutation.
                repository.replacePendingRepairOrderItemMutationWithDeleteIfPresent(itemId, repairOrderId)?.let { queuedId ->
                    syncQueuedMutationBestEffort(queuedId)
                    return@runExclusiveMutation
                }
                repository.enqueueRepairOrderItemDelete(itemId, repairOrderId, expectedOrderVersion.coerceAtLeast(1), current.version).let { queuedId -> syncQueuedMutationBestEffort(queuedId) }
            } catch (error: Throwable) {
                // Retry once after healing the sync state; the local item is restored only for state errors.
                val retried = runCatching {
                    repository.healRepairOrderItemSyncState(repairOrderId)
                    repository.enqueueRepairOrderItemDelete(itemId, repairOrderId, expectedOrderVersion.coerceAtLeast(1), current.version).let { queuedId -> syncQueuedMutationBestEffort(queuedId) }
                }
                if (retried.isSuccess) {
                    return@runExclusiveMutation
                }
                if (error is IllegalStateException) {
                    repository.createRepairOrderItemLocal(current)
                    partId?.let { repository.reflectLocalRepairPartUsage(it, previousQuantity) }
                    throw error
                }
            } finally {
                // Runs on every exit, including the early returns, so the cancelled-create path
                // refreshes the snapshot twice.
                coordinator.refreshSnapshotNow()
            }
        }
    }

}
