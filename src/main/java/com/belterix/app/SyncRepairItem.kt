/*
 * Pushes one queued repair-item mutation, with a heal-and-retry path, then refreshes coordinator
 * state whether syncing succeeded or not.
 */
package com.belterix.app

private suspend fun AppDashboardActions.syncRepairItem(
    syncId: String,
    localId: String,
    stockPartId: String?,
    quantity: Double,
    repairOrderId: String
) {
    try {
        runCatching { syncQueuedMutationBestEffort(syncId) }
            .onFailure { error ->
                // Retry once after healing the sync state; roll back the local item if that also fails.
                val retried = runCatching {
                    repository.healRepairOrderItemSyncState(repairOrderId)
                    syncQueuedMutationBestEffort(syncId)
                }
                // Rollback happens only when the first failure was an IllegalStateException; other
                // errors keep the local item even after a failed retry.
                if (retried.isFailure && error is IllegalStateException) {
                    repository.deleteRepairOrderItemLocal(localId)
                    if (stockPartId != null) {
                        repository.restoreLocalRepairPartUsage(stockPartId, quantity)
                    }
                }
            }
    } finally {
        // The snapshot refresh runs first and can throw; any failure from refreshNow is swallowed.
        coordinator.refreshSnapshotNow()
        runCatching { coordinator.refreshNow() }
    }
}
