package com.belterix.data.repository

import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.remote.AdjustStockRequest
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CreatePartRequest
import com.belterix.data.remote.PurchaseStockRequest
import com.belterix.data.remote.ReturnStockRequest
import com.belterix.data.remote.TransitionRepairOrderStatusRequest
import com.squareup.moshi.JsonAdapter
import retrofit2.Response

class Repository(
    private val api: BelteRixApi,
    private val partPayloadAdapter: JsonAdapter<GenericPartPayload>,
    private val inventoryPayloadAdapter: JsonAdapter<GenericInventoryTxnPayload>
) {

    /**
     * Moves the repair order forward until it can be invoiced. Any failed fetch, failed call or
     * disallowed step stops quietly and throws nothing.
     */
    private suspend fun ensureRepairReadyForQueuedInvoice(
        record: GenericSyncEntity,
        repairOrderId: String
    ) {
        // If the first status lookup fails, nothing is prepared and the method returns without
        // error.
        val transitionsPreview = runCatching { api.getRepairOrderTransitions(repairOrderId) }.getOrNull()
            ?.takeIf { it.isSuccessful }
            ?.body()
            ?: return

        // Even when no transition is needed, the server's status and version are still written
        // locally.
        if (isInvoiceReady(transitionsPreview.currentStatus)) {
            applyAuthoritativeRepairStatus(
                repairOrderId = repairOrderId,
                newStatus = transitionsPreview.currentStatus,
                version = transitionsPreview.version
            )
            return
        }

        var transitions = transitionsPreview
        // Steps the repair order still has to pass through before it can be invoiced
        val nextTargets = when (transitions.currentStatus.uppercase()) {
            "CHECKED_IN",
            "DRAFT",
            "CREATED" -> listOf("IN_PROGRESS", "COMPLETED")
            "IN_PROGRESS",
            "WAITING_PARTS" -> listOf("COMPLETED")
            else -> emptyList()
        }

        for (target in nextTargets) {
            // A refreshed status may already equal this target, so that step is skipped rather
            // than sent again.
            if (transitions.currentStatus.equals(target, ignoreCase = true)) {
                continue
            }
            // If the next step is not allowed, the rest of the chain is abandoned.
            transitions.transitions.firstOrNull {
                it.allowed && it.toStatus.equals(target, ignoreCase = true)
            } ?: return

            val currentVersion = transitions.version
            // The key is fixed per record and step, for example "r1:invoice-ready:COMPLETED", so a
            // retried record sends the same key for that step.
            val idempotencyKey = "${record.id}:invoice-ready:$target"
            val response = runCatching {
                api.transitionRepairOrderStatus(
                    repairOrderId = repairOrderId,
                    request = TransitionRepairOrderStatusRequest(
                        status = target,
                        version = currentVersion,
                        note = "Preparing invoice sync",
                        syncKey = idempotencyKey
                    )
                )
            }.getOrNull()

            if (response == null || !response.isSuccessful) {
                return
            }

            val transition = response.body()
            // An empty success body falls back to the requested target and the version read before
            // the call.
            val appliedStatus = transition?.status ?: target
            val appliedVersion = transition?.version ?: transitions.version
            applyAuthoritativeRepairStatus(
                repairOrderId = repairOrderId,
                newStatus = appliedStatus,
                version = appliedVersion
            )

            // The status is fetched again because the allowed transitions change after each step.
            // If that fails, the local copy is patched and keeps the old transition list.
            transitions = runCatching { api.getRepairOrderTransitions(repairOrderId) }.getOrNull()
                ?.takeIf { it.isSuccessful }
                ?.body()
                ?: transitions.copy(currentStatus = appliedStatus, version = appliedVersion)

            if (isInvoiceReady(transitions.currentStatus)) {
                return
            }
        }
    }

    private fun isInvoiceReady(status: String?): Boolean {
        // A null status is never ready, and the check ignores case.
        val normalizedStatus = status?.uppercase() ?: return false
        return normalizedStatus in setOf("COMPLETED", "INVOICED", "DELIVERED", "CLOSED")
    }

    private suspend fun syncGenericPart(record: GenericSyncEntity): Response<Map<String, Any>> {
        if (record.operation != "CREATE") {
            return badResponse("unsupported operation")
        }
        val payload = partPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
        val response = api.createPart(
            CreatePartRequest(
                id = payload.id,
                name = payload.name.orEmpty(),
                sku = payload.sku,
                barcode = payload.barcode,
                unitCost = payload.unitCost ?: 0.0,
                unitPrice = payload.unitPrice ?: 0.0,
                minimumStock = payload.minimumStock ?: 0,
                initialStock = (payload.initialStock ?: 0) > 0,
                initialQuantity = payload.initialStock ?: 0
            )
        )
        return response
    }

    private suspend fun syncGenericInventoryTxn(record: GenericSyncEntity): Response<Map<String, Any>> {
        val payload = inventoryPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
        val partId = payload.partId ?: return badResponse("missing partId")
        // Every operation passes the record id as its idempotency key, so a retry of a record
        // reuses it.
        return when (record.operation) {
            "PURCHASE" -> api.purchaseStock(
                PurchaseStockRequest(
                    partId = partId,
                    quantity = payload.quantity ?: 0,
                    unitCost = payload.unitCost ?: 0.0,
                    supplier = payload.referenceId,
                    reason = payload.reason,
                    idempotencyKey = record.id
                )
            )
            "ADJUST" -> api.adjustStock(
                AdjustStockRequest(
                    partId = partId,
                    targetStock = payload.targetStock ?: 0,
                    reason = payload.reason ?: "Adjustment",
                    idempotencyKey = record.id
                )
            )
            "RETURN" -> api.returnStock(
                ReturnStockRequest(
                    partId = partId,
                    quantity = payload.quantity ?: 0,
                    unitCost = payload.unitCost,
                    repairOrderId = payload.referenceId,
                    returnType = payload.returnSource,
                    reason = payload.reason,
                    idempotencyKey = record.id
                )
            )
            else -> badResponse("unsupported operation")
        }
    }

    companion object
}
