package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.RepairOrderItemDao
import com.squareup.moshi.JsonAdapter

class Repository(
    private val repairOrderItemDao: RepairOrderItemDao,
    private val genericSyncDao: GenericSyncDao,
    private val repairOrderItemPayloadAdapter: JsonAdapter<GenericRepairOrderItemPayload>,
) {
    /**
     * Returns this order's item sync records that are still unresolved, after settling any that
     * local data already satisfies.
     */
    private suspend fun unresolvedRepairOrderItemSyncRecords(repairOrderId: String): List<GenericSyncEntity> {
        // Runs first so the status lists below are read after any resolutions it makes.
        reconcileResolvedRepairOrderItemSync(repairOrderId)
        // Sync records in every status that is not yet resolved
        val records = buildList {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("CONFLICT"))
            addAll(genericSyncDao.listByStatus("DEAD"))
        }
        // A payload that decodes to null never matches, so its record is dropped.
        return records.filter { record ->
            record.entityType == "REPAIR_ORDER_ITEM" &&
                repairOrderItemPayloadAdapter.fromJson(record.payload)?.repairOrderId == repairOrderId
        }
    }

    private suspend fun reconcileResolvedRepairOrderItemSync(repairOrderId: String) {
        // Items are read once, before the records, and every record is checked against this
        // snapshot.
        val liveItems = repairOrderItemDao.listByRepairOrder(repairOrderId)
        // Sync records in every status that is not yet resolved
        val records = buildList {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("CONFLICT"))
            addAll(genericSyncDao.listByStatus("DEAD"))
        }
        val unresolvedRecords = records.filter { record ->
            record.entityType == "REPAIR_ORDER_ITEM" &&
                repairOrderItemPayloadAdapter.fromJson(record.payload)?.repairOrderId == repairOrderId
        }
        // One timestamp is shared by every resolution in this pass.
        val now = System.currentTimeMillis()
        unresolvedRecords.forEach { record ->
            val payload = repairOrderItemPayloadAdapter.fromJson(record.payload) ?: return@forEach
            // Only DELETE and UPDATE records can be settled here; other operations stay
            // unresolved.
            when (record.operation) {
                "DELETE" -> {
                    // A delete is settled once the item is no longer stored locally
                    if (liveItems.any { item -> item.id == record.entityId }) {
                        return@forEach
                    }
                    // Resolves by entity id, so other active records for the same item are settled
                    // too.
                    genericSyncDao.resolveActiveByEntity(
                        "REPAIR_ORDER_ITEM",
                        record.entityId,
                        now = now,
                    )
                }
                "UPDATE" -> {
                    // An update is settled once a local item carries the same id or matches the payload
                    val matched = liveItems.any { item ->
                        item.id == record.entityId || repairOrderItemMatchesPayload(item, payload)
                    }
                    if (!matched) {
                        return@forEach
                    }
                    genericSyncDao.resolveActiveByEntity(
                        "REPAIR_ORDER_ITEM",
                        record.entityId,
                        now = now,
                    )
                }
            }
        }
    }
}
