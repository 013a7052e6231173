package com.belterix.data.repository

import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.RepairOrderSyncEntity
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.TransitionRepairOrderStatusRequest

class Repository(
    private val repairOrderDao: RepairOrderDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val api: BelteRixApi
) {
    companion object

    /**
     * Pushes a queued repair order status transition to the server and settles its local sync record.
     */
    private suspend fun syncRepairOrderMutation(
        record: RepairOrderSyncEntity,
        allowVersionRefreshRetry: Boolean = true
    ): MutationSyncOutcome {
        // Only status transitions can be replayed; any other operation is marked failed at once,
        // with no network call.
        if (record.operation != "STATUS_TRANSITION") {
            return markRepairOrderFailed(record, "UNSUPPORTED_OPERATION")
        }
        // The record is stored as IN_FLIGHT before any network call. Every handled outcome below
        // then overwrites it with a settled status.
        val inFlightRecord = record.copy(
            status = "IN_FLIGHT",
            updatedAt = System.currentTimeMillis()
        )
        repairOrderSyncDao.update(inFlightRecord)
        syncLog(
            "repair mutation in-flight: ${record.operation} " +
                "repair=${record.repairOrderId} retry=${record.retryCount}"
        )
        // Deferral does not raise retryCount, so waiting on financial syncs never pushes the
        // record toward DEAD.
        if (shouldDeferRepairStatusUntilFinancialSync(inFlightRecord)) {
            repairOrderSyncDao.update(
                inFlightRecord.copy(
                    status = "PENDING",
                    lastError = "DEPENDENCY_PENDING",
                    updatedAt = System.currentTimeMillis()
                )
            )
            syncLog(
                "repair mutation deferred until financial syncs: ${record.operation} " +
                    "repair=${record.repairOrderId} target=${record.toStatus}"
            )
            return MutationSyncOutcome.DEFERRED
        }
        val response = try {
            api.transitionRepairOrderStatus(
                record.repairOrderId,
                com.belterix.data.remote.TransitionRepairOrderStatusRequest(
                    newStatus = record.toStatus,
                    expectedVersion = record.expectedVersion,
                    reason = record.reason,
                    clientMutationId = repairStatusClientMutationId(record)
                )
            )
        } catch (e: Throwable) {
            // Only errors that isOfflineSyncableError accepts are parked for a later attempt. Any
            // other error propagates to the caller.
            if (!isOfflineSyncableError(e)) {
                throw e
            }
            return deferRepairOrderTransportFailure(inFlightRecord, e)
        }
        return if (response.isSuccessful) {
            val body = response.body()
            // An empty success body is taken as the server applying exactly what was requested, at
            // the expected version.
            val authoritativeVersion = body?.version ?: record.expectedVersion
            val authoritativeStatus = body?.status ?: record.toStatus
            applyAuthoritativeRepairStatus(record.repairOrderId, authoritativeStatus, authoritativeVersion)
            repairOrderSyncDao.update(
                inFlightRecord.copy(
                    status = "SYNCED",
                    version = authoritativeVersion,
                    lastError = null,
                    updatedAt = System.currentTimeMillis()
                )
            )
            // The server may report a status other than the requested one. The vehicle event is
            // emitted only when the requested status was actually applied.
            if (authoritativeStatus.equals(record.toStatus, ignoreCase = true)) {
                emitVehicleEventOutboxForRepairStatusSuccess(record)
            }
            syncLog(
                "repair mutation success: ${record.operation} " +
                    "repair=${record.repairOrderId} requested=${record.toStatus} applied=$authoritativeStatus"
            )
            MutationSyncOutcome.SYNCED
        } else {
            val apiError = response.parseApiError()
            val code = apiError.code ?: "UNKNOWN"
            syncLog(
                "repair mutation failed: ${record.operation} " +
                    "repair=${record.repairOrderId} code=$code"
            )
            // Transient server errors are handled before any conflict analysis. They raise
            // retryCount and report DEFERRED until nextFailureStatus returns DEAD, which reports
            // FAILED.
            retryableServerErrorCode(response.code(), code)?.let { errorCode ->
                val nextRetryCount = record.retryCount + 1
                val nextStatus = nextFailureStatus(
                    retryCount = nextRetryCount
                )
                repairOrderSyncDao.update(
                    inFlightRecord.copy(
                        status = nextStatus,
                        retryCount = nextRetryCount,
                        lastError = errorCode,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                if (nextStatus == "DEAD") {
                    enqueueDeadMutationHealth(
                        clientMutationId = repairStatusClientMutationId(record),
                        aggregateType = "REPAIR_ORDER",
                        aggregateId = record.repairOrderId,
                        operation = record.operation,
                        retryCount = nextRetryCount,
                        lastError = errorCode
                    )
                }
                syncLog(
                    "repair mutation deferred after transient server failure: ${record.operation} " +
                        "repair=${record.repairOrderId} code=$errorCode"
                )
                return if (nextStatus == "DEAD") {
                    MutationSyncOutcome.FAILED
                } else {
                    MutationSyncOutcome.DEFERRED
                }
            }
            // If the transitions cannot be loaded, they count as none allowed. That turns off both
            // the refreshed-version retry and the intermediate hop.
            val transitions = runCatching { loadRepairOrderTransitions(record.repairOrderId) }
                .getOrDefault(emptyList())
            val localRepairOrder = repairOrderDao.findById(record.repairOrderId)
            // The version is taken from the local row first, then from a server fetch, then from
            // the error body.
            val retryVersion = localRepairOrder?.version
                ?: fetchServerRepairOrderVersion(record.repairOrderId)
                ?: apiError.currentVersion
            val currentStatus = localRepairOrder?.status
            val targetAllowed = transitions.any {
                it.allowed && it.toStatus.equals(record.toStatus, ignoreCase = true)
            }
            // The server already holds the requested status.
            if (currentStatus.equals(record.toStatus, ignoreCase = true) && retryVersion != null) {
                applyAuthoritativeRepairStatus(record.repairOrderId, record.toStatus, retryVersion)
                repairOrderSyncDao.update(
                    inFlightRecord.copy(
                        expectedVersion = retryVersion,
                        status = "SYNCED",
                        version = retryVersion,
                        lastError = null,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                syncLog(
                    "repair mutation resolved from authoritative server state: ${record.operation} " +
                        "repair=${record.repairOrderId}"
                )
                return MutationSyncOutcome.SYNCED
            }
            // When currentStatus is null, the status applied locally falls back to DELIVERED.
            if (isObsoleteDueLaterCloseTransition(currentStatus, record.toStatus, transitions) &&
                retryVersion != null
            ) {
                applyAuthoritativeRepairStatus(record.repairOrderId, currentStatus ?: "DELIVERED", retryVersion)
                repairOrderSyncDao.update(
                    inFlightRecord.copy(
                        expectedVersion = retryVersion,
                        status = "SYNCED",
                        version = retryVersion,
                        lastError = null,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                syncLog(
                    "repair mutation retired obsolete due-later close: repair=${record.repairOrderId} " +
                        "current=$currentStatus target=${record.toStatus}"
                )
                return MutationSyncOutcome.SYNCED
            }
            // A conflict is recognised by the error code, by HTTP 409, or by the message text. Any
            // one of the three is enough.
            val isVersionConflict = code == "VERSION_CONFLICT" ||
                response.code() == 409 ||
                apiError.message?.contains("Version mismatch", ignoreCase = true) == true
            // A retry with a refreshed version needs a positive version and a transition to the
            // exact target that the server allows. It is also refused on a call that is already
            // such a retry.
            val canRetryWithRefreshedVersion = allowVersionRefreshRetry &&
                retryVersion != null && retryVersion > 0 && targetAllowed
            // The hop only counts when it differs from the target and the server allows it.
            val nextHop = nextRepairStatusHop(currentStatus, record.toStatus)
            // An allowed intermediate status on the way to the target can be applied first.
            val canAdvanceIntermediateHop = allowVersionRefreshRetry && retryVersion != null &&
                !nextHop.isNullOrBlank() &&
                !nextHop.equals(record.toStatus, ignoreCase = true) &&
                transitions.any { it.allowed && it.toStatus.equals(nextHop, ignoreCase = true) }
            // Without a conflict and with no way forward, the failure counts toward the retry
            // limit and is reported as FAILED.
            if (!isVersionConflict && !canRetryWithRefreshedVersion && !canAdvanceIntermediateHop) {
                val nextRetryCount = record.retryCount + 1
                val nextStatus = nextFailureStatus(
                    retryCount = nextRetryCount
                )
                repairOrderSyncDao.update(
                    inFlightRecord.copy(
                        status = nextStatus,
                        retryCount = nextRetryCount,
                        lastError = code,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                if (nextStatus == "DEAD") {
                    enqueueDeadMutationHealth(
                        clientMutationId = repairStatusClientMutationId(record),
                        aggregateType = "REPAIR_ORDER",
                        aggregateId = record.repairOrderId,
                        operation = record.operation,
                        retryCount = nextRetryCount,
                        lastError = code
                    )
                }
                return MutationSyncOutcome.FAILED
            }
            if (canAdvanceIntermediateHop) {
                // canAdvanceIntermediateHop already requires both values to be non-null.
                val hopStatus = nextHop!!
                val hopExpectedVersion = retryVersion!!
                val hopResponse = try {
                    api.transitionRepairOrderStatus(
                        record.repairOrderId,
                        TransitionRepairOrderStatusRequest(
                            newStatus = hopStatus,
                            expectedVersion = hopExpectedVersion,
                            reason = record.reason,
                            clientMutationId = repairStatusClientMutationId(
                                record.repairOrderId,
                                hopStatus,
                                record.createdAt
                            )
                        )
                    )
                } catch (e: Throwable) {
                    if (!isOfflineSyncableError(e)) {
                        throw e
                    }
                    return deferRepairOrderTransportFailure(inFlightRecord, e)
                }
                // If the hop is rejected, control falls through to the conflict handling below,
                // using the version read before the hop.
                if (hopResponse.isSuccessful) {
                    val hopVersion = hopResponse.body()?.version ?: hopExpectedVersion
                    applyAuthoritativeRepairStatus(record.repairOrderId, hopStatus, hopVersion)
                    val nextStepRecord = inFlightRecord.copy(
                        expectedVersion = hopVersion,
                        status = "PENDING",
                        version = hopVersion,
                        lastError = null,
                        updatedAt = System.currentTimeMillis()
                    )
                    // Upsert stores the new version as the expected version before the recursive
                    // call. If that call is interrupted, the record resumes from after the hop.
                    repairOrderSyncDao.upsert(nextStepRecord)
                    syncLog(
                        "repair mutation advanced intermediate step: repair=${record.repairOrderId} " +
                            "current=${currentStatus ?: "unknown"} next=$hopStatus " +
                            "target=${record.toStatus} version=$hopVersion"
                    )
                    // The call keeps retryCount and uses the default allowVersionRefreshRetry of
                    // true, so each successful hop allows one more refreshed-version retry.
                    return syncRepairOrderMutation(nextStepRecord)
                }
            }
            // The conflict is recorded together with the freshest known version. The two-argument
            // nextFailureStatus form is used only for this path.
            if (!canRetryWithRefreshedVersion) {
                val nextRetryCount = record.retryCount + 1
                val nextStatus = nextFailureStatus(nextRetryCount, true)
                repairOrderSyncDao.update(
                    inFlightRecord.copy(
                        status = nextStatus,
                        retryCount = nextRetryCount,
                        version = retryVersion,
                        lastError = "VERSION_CONFLICT",
                        updatedAt = System.currentTimeMillis()
                    )
                )
                if (nextStatus == "DEAD") {
                    enqueueDeadMutationHealth(
                        clientMutationId = repairStatusClientMutationId(record),
                        aggregateType = "REPAIR_ORDER",
                        aggregateId = record.repairOrderId,
                        operation = record.operation,
                        retryCount = nextRetryCount,
                        lastError = "VERSION_CONFLICT"
                    )
                }
                return MutationSyncOutcome.CONFLICT
            }
            // retryCount is left unchanged on purpose, so a refreshed-version retry does not count
            // as a failure.
            val refreshedVersion = retryVersion!!
            val retryRecord = inFlightRecord.copy(
                expectedVersion = refreshedVersion,
                status = "PENDING",
                retryCount = record.retryCount,
                version = refreshedVersion,
                lastError = null,
                updatedAt = System.currentTimeMillis()
            )
            repairOrderSyncDao.upsert(retryRecord)
            syncLog(
                "repair mutation retry with refreshed version: ${record.operation} " +
                    "repair=${record.repairOrderId} expected=$refreshedVersion " +
                    "status=${currentStatus ?: "unknown"}"
            )
            // allowVersionRefreshRetry = false stops a second version conflict from starting
            // another refresh. That conflict ends as CONFLICT or FAILED instead.
            syncRepairOrderMutation(retryRecord, allowVersionRefreshRetry = false)
        }
    }

}
