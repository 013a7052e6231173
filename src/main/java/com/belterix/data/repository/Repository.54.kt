package com.belterix.data.repository

import com.belterix.auth.SessionStore
import com.belterix.data.local.DeviceHealthOutboxDao
import com.belterix.data.local.DeviceHealthOutboxEntity
import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.InvoiceSyncEntity
import com.belterix.data.local.VehicleEventOutboxEntity
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CreateDeviceEventHealthRequest
import com.squareup.moshi.JsonAdapter

/**
 * Writes sync health rows to a local outbox and sends them to the API. Each outcome is recorded
 * back on the row as SYNCED, FAILED (with a backoff time) or a terminal status.
 */
class Repository(
    private val api: BelteRixApi,
    private val sessionStore: SessionStore,
    private val invoiceSyncDao: InvoiceSyncDao,
    private val deviceHealthOutboxDao: DeviceHealthOutboxDao,
    private val deviceHealthPayloadAdapter: JsonAdapter<DeviceHealthEventPayload>,
    private val syncSessionHealthPayloadAdapter: JsonAdapter<SyncSessionHealthPayload>
) {
    private suspend fun enqueueDeadVehicleEventHealth(record: VehicleEventOutboxEntity) {
        val now = System.currentTimeMillis()
        val businessImpact = businessImpactForEvent(record.eventType)
        deviceHealthOutboxDao.upsert(
            DeviceHealthOutboxEntity(
                id = "health:${record.id}",
                vehicleId = record.vehicleId,
                deviceId = sessionStore.getOrCreateDeviceId(),
                clientEventId = record.id,
                eventType = record.eventType,
                businessImpact = businessImpact,
                sourceType = record.sourceType,
                sourceEntityId = record.sourceEntityId,
                status = record.syncStatus,
                retryCount = 0,
                lastErrorCode = record.lastErrorCode,
                source = record.source,
                payload = deviceHealthPayloadAdapter.toJson(
                    DeviceHealthEventPayload(
                        record.id,
                        record.payload
                    )
                ),
                syncStatus = OUTBOX_PENDING,
                nextAttemptAt = now,
                createdAt = now,
                updatedAt = now
            )
        )
        syncLog("enqueue device health outbox: ${record.eventType} vehicle=${record.vehicleId} impact=$businessImpact")
    }

    private suspend fun enqueueDeadMutationHealth(
        mutationId: String,
        entityType: String,
        entityId: String,
        operation: String,
        retryCount: Int,
        errorCode: String?
    ) {
        val now = System.currentTimeMillis()
        deviceHealthOutboxDao.upsert(
            DeviceHealthOutboxEntity(
                id = "health:mutation:$mutationId",
                vehicleId = null,
                deviceId = sessionStore.getOrCreateDeviceId(),
                clientEventId = "mutation:$mutationId",
                eventType = "SYNC_MUTATION_DEAD",
                businessImpact = businessImpactForMutation(entityType),
                sourceType = entityType,
                sourceEntityId = entityId,
                status = "DEAD",
                retryCount = retryCount,
                lastErrorCode = errorCode,
                source = ANDROID_SOURCE,
                payload = syncSessionHealthPayloadAdapter.toJson(
                    SyncSessionHealthPayload(
                        mutationId,
                        null,
                        null,
                        null,
                        null,
                        errorCode,
                        entityType,
                        entityId,
                        operation
                    )
                ),
                syncStatus = OUTBOX_PENDING,
                nextAttemptAt = now,
                createdAt = now,
                updatedAt = now
            )
        )
        syncLog("enqueue dead mutation health: $entityType.$operation entity=$entityId code=${errorCode ?: "UNKNOWN"}")
    }

    private suspend fun enqueueSyncSessionHealth(
        sessionId: String,
        eventType: String,
        status: String,
        durationMs: Long,
        result: SyncBatchResult?,
        errorCode: String?
    ) {
        val now = System.currentTimeMillis()
        deviceHealthOutboxDao.upsert(
            DeviceHealthOutboxEntity(
                id = "health:sync-session:$sessionId:$eventType",
                vehicleId = null,
                deviceId = sessionStore.getOrCreateDeviceId(),
                clientEventId = "sync-session:$sessionId:$eventType",
                eventType = eventType,
                businessImpact = "OPERATIONAL",
                sourceType = "SYNC_SESSION",
                sourceEntityId = sessionId,
                status = status,
                retryCount = 0,
                lastErrorCode = errorCode,
                source = ANDROID_SOURCE,
                payload = syncSessionHealthPayloadAdapter.toJson(
                    SyncSessionHealthPayload(
                        sessionId,
                        durationMs,
                        result?.syncedCount,
                        result?.conflictCount,
                        result?.failedCount,
                        errorCode,
                        null,
                        null,
                        null
                    )
                ),
                syncStatus = OUTBOX_PENDING,
                nextAttemptAt = now,
                createdAt = now,
                updatedAt = now
            )
        )
    }

    /**
     * Entity types not listed here are reported as OPERATIONAL.
     */
    private fun businessImpactForMutation(entityType: String): String = when (entityType) {
        "INVOICE", "PAYMENT", "REPAIR_ORDER_ITEM", "INVENTORY_TXN" -> "FINANCIAL"
        "REPAIR_ORDER", "VEHICLE_PROFILE" -> "WORKFLOW"
        else -> "OPERATIONAL"
    }

    private suspend fun syncDeviceHealthOutboxMutation(record: DeviceHealthOutboxEntity): MutationSyncOutcome {
        val inFlightRecord = record.copy(
            syncStatus = OUTBOX_IN_FLIGHT,
            updatedAt = System.currentTimeMillis()
        )
        // The row is persisted as IN_FLIGHT before the network call. Every later update copies
        // inFlightRecord, so the outcome overwrites that state.
        deviceHealthOutboxDao.update(inFlightRecord)
        syncLog("device health outbox in-flight: ${record.eventType} vehicle=${record.vehicleId} retry=${record.retryCount}")

        val response = try {
            api.createDeviceEventHealth(
                CreateDeviceEventHealthRequest(
                    vehicleId = record.vehicleId,
                    deviceId = record.deviceId,
                    clientEventId = record.clientEventId,
                    eventType = record.eventType,
                    businessImpact = record.businessImpact,
                    sourceType = record.sourceType,
                    sourceEntityId = record.sourceEntityId,
                    status = record.status,
                    retryCount = record.retryCount,
                    errorCode = record.lastErrorCode,
                    source = record.source,
                    payload = record.payload
                )
            )
        } catch (throwable: Throwable) {
            // Only errors accepted by isOfflineSyncableError are deferred. Any other throwable
            // propagates after the row was already written as IN_FLIGHT.
            if (!isOfflineSyncableError(throwable)) throw throwable
            return deferDeviceHealthTransportFailure(inFlightRecord, throwable)
        }
        if (response.isSuccessful) {
            // On success the error code is cleared, and retryCount is kept as it was.
            deviceHealthOutboxDao.update(inFlightRecord.copy(lastErrorCode = null, syncStatus = OUTBOX_SYNCED, updatedAt = System.currentTimeMillis()))
            syncLog("device health outbox success: ${record.eventType} vehicle=${record.vehicleId}")
            return MutationSyncOutcome.SYNCED
        }

        val parsedError = parseApiError(response)
        // The HTTP status and parsed code are first resolved to one code, falling back to
        // "UNKNOWN", so lastErrorCode is never null on this path.
        val serverErrorCode = retryableServerErrorCode(response.code(), parsedError.code) ?: parsedError.code ?: "UNKNOWN"
        // Re-checked against the resolved code so that a deferral decision and the stored
        // lastErrorCode use the same value. Null means the error is not deferrable and falls
        // through to the counted failure below.
        val deferrableCode = retryableServerErrorCode(response.code(), serverErrorCode)
        if (deferrableCode != null) {
            // Rate limiting does not count as a failed attempt.
            val nextRetryCount = if (deferrableCode == "RATE_LIMITED") record.retryCount else record.retryCount + 1
            // The count is raised to at least 1 so a rate-limited record still waits. For example,
            // RATE_LIMITED at retryCount 0 keeps the count at 0 but backs off by
            // backoffDelayMs(1).
            val nextAttemptAt = System.currentTimeMillis() + backoffDelayMs(nextRetryCount.coerceAtLeast(1))
            deviceHealthOutboxDao.update(
                inFlightRecord.copy(
                    syncStatus = OUTBOX_FAILED,
                    retryCount = nextRetryCount,
                    lastErrorCode = deferrableCode,
                    nextAttemptAt = nextAttemptAt,
                    updatedAt = System.currentTimeMillis()
                )
            )
            syncLog("device health outbox deferred: ${record.eventType} vehicle=${record.vehicleId} code=$deferrableCode")
            return MutationSyncOutcome.DEFERRED
        }
        // A non-deferrable failure always counts as an attempt. nextFailureStatus decides from the
        // new count whether the row stays retryable or becomes dead.
        val nextRetryCount = record.retryCount + 1
        deviceHealthOutboxDao.update(
            inFlightRecord.copy(
                syncStatus = nextFailureStatus(nextRetryCount),
                retryCount = nextRetryCount,
                lastErrorCode = serverErrorCode,
                nextAttemptAt = System.currentTimeMillis() + backoffDelayMs(nextRetryCount),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("device health outbox failed: ${record.eventType} vehicle=${record.vehicleId} code=$serverErrorCode")
        return MutationSyncOutcome.FAILED
    }

    private suspend fun markInvoiceFailed(record: InvoiceSyncEntity, code: String): MutationSyncOutcome {
        val retryCount = record.retryCount + 1
        val status = nextFailureStatus(retryCount)
        invoiceSyncDao.update(record.copy(status = status, retryCount = retryCount, lastErrorCode = code, updatedAt = System.currentTimeMillis()))
        // Dead-mutation health is enqueued only when this failure makes the record DEAD. If
        // clientMutationId is null, invoiceId stands in as the mutation id.
        if (status == OUTBOX_DEAD) enqueueDeadMutationHealth(record.clientMutationId ?: record.invoiceId, "INVOICE", record.invoiceId, record.operation, retryCount, code)
        return MutationSyncOutcome.FAILED
    }

}

/**
 * These status strings are stored in the outbox rows, so changing a value affects rows that were
 * already persisted.
 */
private const val OUTBOX_PENDING = "PENDING"

private const val OUTBOX_IN_FLIGHT = "IN_FLIGHT"

private const val OUTBOX_SYNCED = "SYNCED"

private const val OUTBOX_FAILED = "FAILED"

private const val OUTBOX_DEAD = "DEAD"

private const val ANDROID_SOURCE = "ANDROID"
