package com.belterix.data.repository

import com.squareup.moshi.JsonAdapter
import java.util.UUID
import kotlinx.coroutines.sync.Mutex

/**
 * Queues offline mutations for parts and inventory, applies each one to local data right away, and
 * runs the financial sync that sends them.
 */
class Repository(
    private val partPayloadAdapter: JsonAdapter<GenericPartPayload>,
    private val inventoryPayloadAdapter: JsonAdapter<GenericInventoryTxnPayload>
) {
    private companion object {
        // Shared by all instances so that only one financial sync session runs at a time.
        private val syncRunMutex = Mutex()
    }

    suspend fun enqueuePartCreate(
        name: String,
        sku: String,
        barcode: String,
        unitCost: Double,
        unitPrice: Double,
        minimumStock: Int,
        initialStock: Int
    ): String {
        // The same generated id is both the mutation's entityId and the payload's localId, so the
        // queued create and the local row refer to the same part.
        val localId = UUID.randomUUID().toString()
        val mutationId = enqueueGenericMutation(
            entityType = "PART",
            entityId = localId,
            operation = "CREATE",
            payload = partPayloadAdapter.toJson(
                GenericPartPayload(
                    localId = localId,
                    displayName = name,
                    sku = sku,
                    barcode = barcode,
                    unitCost = unitCost,
                    sellPrice = unitPrice,
                    minimumStock = minimumStock,
                    initialStock = initialStock
                )
            )
        )
        // This runs only after the mutation is queued, so if enqueueing throws, no local change is
        // made.
        reflectLocalPartQueuedCreate(
            localId = localId,
            name = name,
            sku = sku,
            barcode = barcode,
            unitCost = unitCost,
            unitPrice = unitPrice,
            minimumStock = minimumStock,
            initialStock = initialStock
        )
        return mutationId
    }

    suspend fun enqueueInventoryPurchase(
        partId: String,
        quantity: Int,
        unitCost: Double,
        referenceId: String?,
        reason: String
    ): String {
        // Each transaction gets a fresh entityId rather than the partId, so repeated purchases of
        // one part stay separate mutations.
        val mutationId = enqueueGenericMutation(
            entityType = "INVENTORY_TXN",
            entityId = UUID.randomUUID().toString(),
            operation = "PURCHASE",
            payload = inventoryPayloadAdapter.toJson(
                GenericInventoryTxnPayload(
                    partId = partId,
                    quantity = quantity,
                    unitCost = unitCost,
                    countedStock = null,
                    returnSource = null,
                    referenceId = referenceId,
                    reason = reason
                )
            )
        )
        reflectLocalInventoryPurchase(partId = partId, quantity = quantity, unitCost = unitCost, reason = reason)
        return mutationId
    }

    suspend fun enqueueInventoryReturn(
        partId: String,
        quantity: Int,
        unitCost: Double?,
        returnSource: String,
        referenceId: String?,
        reason: String
    ): String {
        // unitCost may be null here, unlike a purchase.
        val mutationId = enqueueGenericMutation(
            entityType = "INVENTORY_TXN",
            entityId = UUID.randomUUID().toString(),
            operation = "RETURN",
            payload = inventoryPayloadAdapter.toJson(
                GenericInventoryTxnPayload(
                    partId = partId,
                    quantity = quantity,
                    unitCost = unitCost,
                    countedStock = null,
                    returnSource = returnSource,
                    referenceId = referenceId,
                    reason = reason
                )
            )
        )
        reflectLocalInventoryReturn(partId = partId, quantity = quantity, unitCost = unitCost, reason = reason)
        return mutationId
    }

    suspend fun enqueueInventoryAdjust(
        partId: String,
        targetStock: Int,
        reason: String
    ): String {
        // An adjust sends the counted stock as an absolute target in countedStock and leaves
        // quantity and unitCost null.
        val mutationId = enqueueGenericMutation(
            entityType = "INVENTORY_TXN",
            entityId = UUID.randomUUID().toString(),
            operation = "ADJUST",
            payload = inventoryPayloadAdapter.toJson(
                GenericInventoryTxnPayload(
                    partId = partId,
                    quantity = null,
                    unitCost = null,
                    countedStock = targetStock,
                    returnSource = null,
                    referenceId = null,
                    reason = reason
                )
            )
        )
        reflectLocalInventoryAdjust(partId = partId, targetStock = targetStock, reason = reason)
        return mutationId
    }

    suspend fun syncPendingFinancialMutations(): SyncBatchResult {
        // A call made while another session holds the lock is coalesced into that session.
        if (!syncRunMutex.tryLock()) {
            syncLog("sync session coalesced: financial sync already running")
            // This zero result looks the same as a session that found nothing to sync.
            return SyncBatchResult(syncedCount = 0, conflictCount = 0, failedCount = 0)
        }
        try {
            val sessionId = UUID.randomUUID().toString()
            val sessionStartedAt = System.currentTimeMillis()
            syncLog("sync session start: id=$sessionId")
            try {
                val result = syncPendingFinancialMutationsLocked()
                val durationMs = System.currentTimeMillis() - sessionStartedAt
                syncLog(
                    "sync session complete: id=$sessionId durationMs=$durationMs synced=${result.syncedCount} conflicts=${result.conflictCount} failed=${result.failedCount}"
                )
                // Clean sessions enqueue no health event; only conflicts or failures do.
                if (result.conflictCount > 0 || result.failedCount > 0) {
                    enqueueSyncSessionHealth(
                        sessionId = sessionId,
                        eventType = "SYNC_SESSION_COMPLETED_WITH_ATTENTION",
                        status = "FAILED",
                        durationMs = durationMs,
                        result = result,
                        errorCode = null
                    )
                }
                return result
            } catch (throwable: Throwable) {
                val durationMs = System.currentTimeMillis() - sessionStartedAt
                // Offline-syncable errors are reported by transport code, and anything else by its
                // exception class name.
                val errorCode = if (isOfflineSyncableError(throwable)) {
                    transportErrorCode(throwable)
                } else {
                    throwable::class.java.simpleName
                }
                syncLog(
                    "sync session aborted: id=$sessionId durationMs=$durationMs code=$errorCode"
                )
                enqueueSyncSessionHealth(
                    sessionId = sessionId,
                    eventType = "SYNC_SESSION_ABORTED",
                    status = "FAILED",
                    durationMs = durationMs,
                    result = null,
                    errorCode = errorCode
                )
                // The health event is queued before rethrowing, while the lock is still held.
                throw throwable
            }
        } finally {
            // Only the session that won tryLock reaches this point, because the coalesced return
            // sits outside this try.
            syncRunMutex.unlock()
        }
    }
}
