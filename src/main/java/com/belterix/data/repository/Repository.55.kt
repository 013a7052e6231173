package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderItemDao
import com.belterix.data.local.RepairOrderItemEntity
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.math.BigDecimal

class Repository(
    private val repairOrderDao: RepairOrderDao,
    private val repairOrderItemDao: RepairOrderItemDao,
    private val genericSyncDao: GenericSyncDao,
    private val moshi: Moshi
) {
    private val repairOrderItemPayloadAdapter: JsonAdapter<GenericRepairOrderItemPayload> =
        moshi.adapter(GenericRepairOrderItemPayload::class.java)

    /**
     * Replaces the locally created repair order item with the server's canonical copy and
     * rebinds pending UPDATE/DELETE mutations of the old local id to the canonical id.
     */
    private suspend fun reconcileCreatedRepairOrderItem(
        syncRecord: GenericSyncEntity,
        response: Map<String, Any?>?,
    ) {
        // Every early return here happens before any write, so an unparseable payload or a
        // response without an item id leaves the local row and pending mutations untouched.
        val payload = repairOrderItemPayloadAdapter.fromJson(syncRecord.payload) ?: return
        val repairOrderId = payload.repairOrderId ?: return
        val root = response ?: return
        val canonicalItem = root["item"] as? Map<*, *> ?: return
        val canonicalId = canonicalItem["id"] as? String ?: return
        val oldId = syncRecord.entityId
        val existingShadow = repairOrderItemDao.findById(oldId)

        // Each field prefers the server value, then the local shadow, then the queued payload; a
        // required field missing from all three aborts reconciliation.
        val type = canonicalItem["type"] as? String ?: existingShadow?.type ?: payload.type ?: return
        val linkedIssueId = (canonicalItem["linkedIssueId"] as? String)
            ?: existingShadow?.linkedIssueId
            ?: payload.linkedIssueId
        val referenceId = (canonicalItem["referenceId"] as? String)
            ?: existingShadow?.referenceId
            ?: payload.referenceId
        val description = canonicalItem["description"] as? String
            ?: existingShadow?.description
            ?: payload.description
            ?: return
        val quantity = canonicalItem["quantity"]?.toString()
            ?: existingShadow?.quantity
            ?: payload.quantity?.toString()
            ?: return
        val unitPrice = canonicalItem["unitPrice"]?.toString()
            ?: existingShadow?.unitPrice
            ?: payload.unitPrice?.toString()
            ?: return
        // The last fallback rebuilds the total from the payload, e.g. a product of 25.0 is stored
        // as "25" after stripTrailingZeros.
        val totalPrice = canonicalItem["totalPrice"]?.toString()
            ?: existingShadow?.totalPrice
            ?: payload.quantity?.let { qty ->
                payload.unitPrice?.let { price ->
                    BigDecimal((qty * price).toString()).stripTrailingZeros().toPlainString()
                }
            }
            ?: return
        // Defaults to 1 only when neither the server nor the shadow carries a version.
        val version = (canonicalItem["version"] as? Number)?.toInt()
            ?: existingShadow?.version
            ?: 1
        val updatedAt = (canonicalItem["updatedAt"] as? String)?.let { parseServerTimestamp(it) }
            ?: System.currentTimeMillis()

        // Pending mutations of the same item that still point at the local id
        val dependentRecords = genericSyncDao.listActiveByEntity("REPAIR_ORDER_ITEM", oldId)
            .filter { it.id != syncRecord.id && it.operation in setOf("UPDATE", "DELETE") }

        // When the ids match, the upsert below overwrites the row in place, so deleting first is
        // only needed for a changed id.
        if (oldId != canonicalId) {
            repairOrderItemDao.deleteById(oldId)
        }
        reconcileShadowRepairOrderItems(
            repairOrderId = repairOrderId,
            canonicalId = canonicalId,
            type = type,
            referenceId = referenceId,
            description = description,
            quantity = quantity,
            unitPrice = unitPrice,
            totalPrice = totalPrice,
        )
        repairOrderItemDao.upsert(
            RepairOrderItemEntity(
                id = canonicalId,
                repairOrderId = repairOrderId,
                type = type,
                linkedIssueId = linkedIssueId,
                referenceId = referenceId,
                description = description,
                quantity = quantity,
                unitPrice = unitPrice,
                totalPrice = totalPrice,
                version = version,
                updatedAt = updatedAt,
            ),
        )

        val orderEnvelope = root["order"] as? Map<*, *>
        // The order version is applied only if the server sent one and the order exists locally;
        // it reuses the item's updatedAt.
        val serverOrderVersion = (orderEnvelope?.get("version") as? Number)?.toInt()
        if (serverOrderVersion != null) {
            repairOrderDao.findById(repairOrderId)?.let { repairOrder ->
                repairOrderDao.upsert(
                    repairOrder.copy(version = serverOrderVersion, updatedAt = updatedAt),
                )
            }
        }

        // Rebound mutations are reset to PENDING with cleared retry state and the canonical
        // version, so they retry against the server copy. A payload that fails to parse keeps the
        // old id.
        dependentRecords.forEach { dependent ->
            val dependentPayload = repairOrderItemPayloadAdapter.fromJson(dependent.payload) ?: return@forEach
            dependent.copy(
                entityId = canonicalId,
                payload = repairOrderItemPayloadAdapter.toJson(
                    dependentPayload.copy(
                        version = version,
                        expectedOrderVersion = serverOrderVersion ?: dependentPayload.expectedOrderVersion,
                    ),
                ),
                status = "PENDING",
                retryCount = 0,
                lastError = null,
                nextRetryAt = null,
                updatedAt = System.currentTimeMillis(),
            ).also { rebound ->
                genericSyncDao.update(rebound)
                syncLog("repair-item shadow mutation rebound: ${dependent.operation} $oldId->$canonicalId")
            }
        }
    }
}
