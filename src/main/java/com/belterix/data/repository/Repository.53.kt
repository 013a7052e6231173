package com.belterix.data.repository

import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.InvoiceEntity
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.PaymentSyncEntity
import com.belterix.data.local.VehicleEventOutboxDao
import com.belterix.data.local.VehicleEventOutboxEntity
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CreateVehicleEventRequest
import com.belterix.data.remote.InvoiceResponse

class Repository(
    private val api: BelteRixApi,
    private val invoiceDao: InvoiceDao,
    private val paymentSyncDao: PaymentSyncDao,
    private val vehicleEventOutboxDao: VehicleEventOutboxDao,
) {
    private suspend fun rebindQueuedPaymentRecordIfNeeded(record: PaymentSyncEntity): PaymentSyncEntity {
        if (!record.invoiceId.startsWith("queued-")) return record

        val queuedInvoice = invoiceDao.findById(record.invoiceId) ?: return record
        val repairOrderId = queuedInvoice.repairOrderId ?: return record

        // A local invoice counts only if it is no longer queued. Otherwise the remote lookup is
        // cached locally, with the queued invoice's repair order and vehicle as fallbacks.
        val syncedInvoice = invoiceDao.findLatestByRepairOrderId(repairOrderId)
            ?.takeIf { !it.id.startsWith("queued-") }
            ?: findRemoteInvoiceByRepairOrderId(repairOrderId)?.let {
                upsertRemoteInvoice(it, repairOrderId, queuedInvoice.vehicleId)
            }
            ?: return record

        // The DAO rebind and the returned copy share one timestamp, so stored and in-memory
        // records agree.
        val rebindUpdatedAt = System.currentTimeMillis()
        paymentSyncDao.rebindInvoice(record.invoiceId, syncedInvoice.id, rebindUpdatedAt)
        return record.copy(
            invoiceId = syncedInvoice.id,
            invoiceVersion = syncedInvoice.version,
            updatedAt = rebindUpdatedAt,
        )
    }

    private suspend fun shouldDeferPaymentUntilInvoiceSync(record: PaymentSyncEntity): Boolean {
        if (record.invoiceId.startsWith("queued-")) return true
        val localInvoice = invoiceDao.findById(record.invoiceId)
        if (localInvoice != null) return false
        // Defer only when the invoice exists neither locally nor remotely. A remote hit is cached
        // so later checks stay local.
        return findRemoteInvoiceById(record.invoiceId)?.let { upsertRemoteInvoice(it) } == null
    }

    private suspend fun upsertRemoteInvoice(
        invoice: InvoiceResponse,
        fallbackRepairOrderId: String? = null,
        fallbackVehicleId: String? = null,
    ): InvoiceEntity {
        val entity = invoiceEntityFromResponse(invoice, fallbackRepairOrderId, fallbackVehicleId)
        invoiceDao.upsert(entity)
        return entity
    }

    private suspend fun syncVehicleEventOutboxMutation(record: VehicleEventOutboxEntity): MutationSyncOutcome {
        val inFlightRecord = record.copy(
            status = "IN_FLIGHT",
            updatedAt = System.currentTimeMillis(),
        )
        // Mark the record IN_FLIGHT before the request. A non-offline throwable is rethrown and
        // leaves it in that state.
        vehicleEventOutboxDao.update(inFlightRecord)
        syncLog("vehicle event outbox in-flight: ${record.eventType} vehicle=${record.vehicleId} retry=${record.retryCount}")

        val response = try {
            api.createVehicleEvent(
                CreateVehicleEventRequest(
                    vehicleId = record.vehicleId,
                    eventType = record.eventType,
                    source = record.source,
                    schemaVersion = record.schemaVersion,
                    sequence = record.sequence,
                    sourceType = record.sourceType,
                    sourceEntityId = record.sourceEntityId,
                    id = record.id,
                    createdAt = isoTimestamp(record.createdAt),
                    payload = record.payload,
                ),
            )
        } catch (throwable: Throwable) {
            if (!isOfflineSyncableError(throwable)) throw throwable
            return deferVehicleEventTransportFailure(inFlightRecord, throwable)
        }

        return if (response.isSuccessful) {
            vehicleEventOutboxDao.update(
                inFlightRecord.copy(
                    status = "SYNCED",
                    lastErrorCode = null,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            syncLog("vehicle event outbox success: ${record.eventType} vehicle=${record.vehicleId}")
            MutationSyncOutcome.SYNCED
        } else {
            val error = parseApiError(response)
            // The error code prefers the retryable mapping of the HTTP status, then the body's
            // code, then "UNKNOWN". It is mapped again below so a body code alone can also mark
            // the failure retryable.
            val errorCode = retryableServerErrorCode(response.code(), error.code) ?: error.code ?: "UNKNOWN"
            val retryCode = retryableServerErrorCode(response.code(), errorCode)
            if (retryCode != null) {
                // A rate-limited response leaves retryCount unchanged, so throttling never pushes
                // the record toward DEAD; other retryable codes count. The backoff input is at
                // least 1, so a record at retryCount 0 still gets a non-zero-count delay.
                val nextRetryCount = if (retryCode == "RATE_LIMITED") record.retryCount else record.retryCount + 1
                vehicleEventOutboxDao.update(
                    inFlightRecord.copy(
                        status = "FAILED",
                        retryCount = nextRetryCount,
                        lastErrorCode = retryCode,
                        nextAttemptAt = System.currentTimeMillis() + backoffDelayMs(nextRetryCount.coerceAtLeast(1)),
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
                syncLog("vehicle event outbox deferred: ${record.eventType} vehicle=${record.vehicleId} code=$retryCode")
                return MutationSyncOutcome.DEFERRED
            }

            val nextRetryCount = record.retryCount + 1
            val nextStatus = nextFailureStatus(nextRetryCount)
            val failedRecord = inFlightRecord.copy(
                status = nextStatus,
                retryCount = nextRetryCount,
                lastErrorCode = errorCode,
                nextAttemptAt = System.currentTimeMillis() + backoffDelayMs(nextRetryCount),
                updatedAt = System.currentTimeMillis(),
            )
            vehicleEventOutboxDao.update(failedRecord)
            // Only records that reach DEAD enqueue a health entry. Plain FAILED records wait for
            // their next attempt.
            if (nextStatus == "DEAD") {
                enqueueDeadVehicleEventHealth(failedRecord)
            }
            syncLog("vehicle event outbox failed: ${record.eventType} vehicle=${record.vehicleId} code=$errorCode")
            MutationSyncOutcome.FAILED
        }
    }

}
