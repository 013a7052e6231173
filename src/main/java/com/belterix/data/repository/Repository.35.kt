package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderItemDao
import com.squareup.moshi.JsonAdapter

class Repository(
    private val repairOrderDao: RepairOrderDao,
    private val repairOrderItemDao: RepairOrderItemDao,
    private val genericSyncDao: GenericSyncDao,
    private val repairOrderItemPayloadAdapter: JsonAdapter<GenericRepairOrderItemPayload>
) {
    companion object

    /**
     * Reconciles the queued item operations of one repair order with its local items. Entries
     * whose item is gone are dropped, and stalled entries are re-queued.
     */
    suspend fun healRepairOrderItemSyncState(repairOrderId: String) {
        // A failed refresh is ignored; healing then works on the local state.
        runCatching { pullLatestSnapshot() }
        // If the order is not held locally, nothing is healed.
        val freshOrder = repairOrderDao.findById(repairOrderId) ?: return
        val freshItems = repairOrderItemDao.listByRepairOrder(repairOrderId)
        // Entries in any other status are never touched here.
        val pending = genericSyncDao.listByStatus("PENDING") +
            genericSyncDao.listByStatus("IN_FLIGHT") +
            genericSyncDao.listByStatus("FAILED") +
            genericSyncDao.listByStatus("CONFLICT") +
            genericSyncDao.listByStatus("DEAD")
        // Entries are replayed oldest first by createdAt, whichever status query returned them.
        // Entries whose payload parses to null are skipped.
        pending
            .filter { entity ->
                entity.entityType == "REPAIR_ORDER_ITEM" &&
                    repairOrderItemPayloadAdapter.fromJson(entity.payload)?.repairOrderId == repairOrderId
            }
            .sortedBy { it.createdAt }
            .forEach { entity ->
                val payload = repairOrderItemPayloadAdapter.fromJson(entity.payload) ?: return@forEach
                // Queue entries that are not pending are re-queued with the current versions.
                when (entity.operation) {
                    "CREATE" -> {
                        // A create whose fields already match a local item with another id is
                        // treated as already materialized, so its queue entry is dropped. This
                        // check runs before the lookup by the entry's own id.
                        val materializedItem = freshItems.firstOrNull { item ->
                            item.id != entity.entityId && repairOrderItemMatchesPayload(item, payload)
                        }
                        if (materializedItem != null) {
                            genericSyncDao.deleteById(entity.id)
                            return@forEach
                        }
                        // A create for an item that is no longer held locally is dropped.
                        if (freshItems.none { it.id == entity.entityId }) {
                            genericSyncDao.deleteById(entity.id)
                            return@forEach
                        }
                        // Pending entries are left untouched. Other entries restart with zero
                        // retries and no error or last attempt.
                        if (entity.syncStatus != "PENDING") {
                            val healed = entity.copy(
                                payload = repairOrderItemPayloadAdapter.toJson(
                                    payload.copy(
                                        repairOrderVersion = freshOrder.version.coerceAtLeast(1)
                                    )
                                ),
                                syncStatus = "PENDING",
                                retryCount = 0,
                                lastError = null,
                                lastAttemptAt = null,
                                updatedAt = System.currentTimeMillis()
                            )
                            genericSyncDao.update(healed)
                            syncLog("repair-item queue healed: CREATE entity=${entity.entityId}")
                        }
                    }
                    "UPDATE" -> {
                        val currentItem = freshItems.firstOrNull { it.id == entity.entityId }
                        if (currentItem == null) {
                            genericSyncDao.deleteById(entity.id)
                            return@forEach
                        }
                        if (entity.syncStatus != "PENDING") {
                            // Updates are re-queued against the item's current local version. An
                            // item at version 0 is sent as expecting version 1.
                            val healed = entity.copy(
                                payload = repairOrderItemPayloadAdapter.toJson(
                                    payload.copy(
                                        repairOrderVersion = freshOrder.version.coerceAtLeast(1),
                                        expectedItemVersion = currentItem.version.coerceAtLeast(1)
                                    )
                                ),
                                syncStatus = "PENDING",
                                retryCount = 0,
                                lastError = null,
                                lastAttemptAt = null,
                                updatedAt = System.currentTimeMillis()
                            )
                            genericSyncDao.update(healed)
                            syncLog("repair-item queue healed: UPDATE entity=${entity.entityId}")
                        }
                    }
                    "DELETE" -> {
                        val currentItem = freshItems.firstOrNull { it.id == entity.entityId }
                        if (currentItem == null) {
                            genericSyncDao.deleteById(entity.id)
                            return@forEach
                        }
                        if (entity.syncStatus != "PENDING") {
                            // Unlike UPDATE, a delete keeps the item version it was queued with,
                            // and falls back to 1 when that is null.
                            val healed = entity.copy(
                                payload = repairOrderItemPayloadAdapter.toJson(
                                    payload.copy(
                                        repairOrderVersion = freshOrder.version.coerceAtLeast(1),
                                        expectedItemVersion = payload.expectedItemVersion ?: 1
                                    )
                                ),
                                syncStatus = "PENDING",
                                retryCount = 0,
                                lastError = null,
                                lastAttemptAt = null,
                                updatedAt = System.currentTimeMillis()
                            )
                            genericSyncDao.update(healed)
                            syncLog("repair-item queue healed: DELETE entity=${entity.entityId}")
                        }
                    }
                }
            }
    }
}
