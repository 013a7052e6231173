package com.belterix.data.repository

import com.belterix.auth.SessionStore
import com.belterix.data.local.InvoiceDao
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CreateInvoiceRequest
import com.belterix.data.remote.FinalizeInvoiceRequest
import com.belterix.data.remote.InvoiceResponse
import com.belterix.sync.SyncStateStore
import java.util.UUID

class Repository(
    private val api: BelteRixApi,
    private val sessionStore: SessionStore,
    private val invoiceDao: InvoiceDao,
    private val syncStateStore: SyncStateStore,
) {
    companion object

    // Creates and finalizes an invoice for a repair order, falling back to a queued local invoice
    // when the server cannot be reached or the error allows a later retry.
    suspend fun createInvoiceForRepair(repairOrderId: String): InvoiceResponse {
        // Each pre-sync step is best-effort, and a failure here is swallowed. The unresolved
        // records read below decide which path to take.
        runCatching { healRepairOrderItemSyncState(repairOrderId) }
        runCatching { syncRepairItemMutationsForRepairNow(repairOrderId) }
        runCatching { reconcileResolvedRepairOrderItemSync(repairOrderId) }
        // Only when every item change is resolved is the invoice created online. Otherwise it is
        // either refused or queued.
        val unresolved = unresolvedRepairOrderItemSyncRecords(repairOrderId)
        if (unresolved.isEmpty()) {
            val createResult = api.runCatching { createInvoice(CreateInvoiceRequest(repairOrderId)) }
            createResult.onFailure { throwable ->
                if (!isOfflineSyncableError(throwable)) throw throwable
                enqueueCreateAndFinalizeInvoiceForRepair(repairOrderId)
                return queueLocalInvoiceForRepair(repairOrderId)
            }
            val createResponse = createResult.getOrThrow()

            if (!createResponse.isSuccessful) {
                val parsedCreateError = parseApiError(createResponse)
                if (!shouldQueueInvoiceFallback(createResponse.code(), parsedCreateError.code)) {
                    throw IllegalStateException(parsedCreateError.message ?: "Unable to create invoice")
                }
                enqueueCreateAndFinalizeInvoiceForRepair(repairOrderId)
                return queueLocalInvoiceForRepair(repairOrderId)
            }

            val created = createResponse.body() ?: error("Create invoice returned empty response")
            val finalizeResult = api.runCatching {
                finalizeInvoice(
                    created.id,
                    FinalizeInvoiceRequest(created.version, UUID.randomUUID().toString()),
                )
            }
            finalizeResult.onFailure { throwable ->
                if (!isOfflineSyncableError(throwable)) throw throwable
                // The invoice already exists on the server, so only the finalize is queued.
                // Queueing create again would produce a second invoice.
                enqueueFinalizeInvoice(created.id, created.version)
                // The local copy is recorded one version past the created invoice, while the
                // queued finalize carries created.version.
                return queueLocalInvoiceForRepair(repairOrderId, invoiceId = created.id, version = created.version + 1)
            }
            val finalizeResponse = finalizeResult.getOrThrow()

            if (!finalizeResponse.isSuccessful) {
                val parsedFinalizeError = parseApiError(finalizeResponse)
                if (!shouldQueueInvoiceFallback(finalizeResponse.code(), parsedFinalizeError.code)) {
                    throw IllegalStateException(parsedFinalizeError.message ?: "Unable to finalize invoice")
                }
                enqueueFinalizeInvoice(created.id, created.version)
                return queueLocalInvoiceForRepair(repairOrderId, invoiceId = created.id, version = created.version + 1)
            }

            val finalized = finalizeResponse.body() ?: error("Finalize invoice returned empty response")
            invoiceDao.upsert(
                invoiceEntityFromResponse(
                    finalized,
                    repairOrderId,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            // The repair order id from the server is preferred, and the argument is used when the
            // response has none.
            reflectLocalRepairStatus(finalized.repairOrderId ?: repairOrderId, "INVOICED")
            return finalized
        }

        // A hard conflict blocks invoicing. Softer pending records still allow a queued invoice
        // below.
        if (unresolved.any { isHardSyncConflict(it.syncStatus, it.lastErrorCode) }) {
            throw IllegalStateException("Some work item changes need attention before invoice. Refresh the job and resolve the sync issue, then try again.")
        }

        // Item changes are still pending but not conflicting, so the whole create-and-finalize is
        // queued behind them.
        enqueueCreateAndFinalizeInvoiceForRepair(repairOrderId)
        return queueLocalInvoiceForRepair(repairOrderId)
    }

    fun logout() {
        sessionStore.clear()
        syncStateStore.clear()
    }
}
