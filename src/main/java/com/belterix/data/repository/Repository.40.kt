package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity

class Repository(
    private val genericSyncDao: GenericSyncDao,
) {

    // Runs one queued generic mutation: defers it, sends it, or records the failure on the queued row.
    private suspend fun syncGenericMutation(entity: GenericSyncEntity): MutationSyncOutcome {
        // Repair order creates are sent with a refreshed payload; logs and reconciliation keep using the queued row.
        val original = entity
        val wireEntity =
            if (entity.entityType == "REPAIR_ORDER" && entity.operation == "CREATE") {
                refreshRepairOrderCreatePayload(entity)
            } else {
                entity
            }
        // Both dependency checks run before the row is marked IN_FLIGHT, so a deferred mutation
        // never reaches the network and its retryCount stays unchanged.
        if (shouldDeferInvoiceUntilRepairStatusSync(wireEntity)) {
            genericSyncDao.update(
                wireEntity.copy(
                    syncStatus = "PENDING",
                    errorCode = "DEPENDENCY_PENDING",
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            syncLog(
                "generic mutation deferred until repair status syncs: " +
                    "${wireEntity.entityType}.${wireEntity.operation} entity=${wireEntity.entityId}",
            )
            return MutationSyncOutcome.DEFERRED
        }
        if (shouldDeferGenericCreateUntilDependenciesSync(wireEntity)) {
            genericSyncDao.update(
                wireEntity.copy(
                    syncStatus = "PENDING",
                    errorCode = "DEPENDENCY_PENDING",
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            syncLog(
                "generic mutation deferred until create dependencies sync: " +
                    "${wireEntity.entityType}.${wireEntity.operation} entity=${wireEntity.entityId}",
            )
            return MutationSyncOutcome.DEFERRED
        }
        // The row is marked IN_FLIGHT before the request. All later writes copy from this value,
        // so for repair order creates they store the refreshed payload.
        val inFlight = wireEntity.copy(syncStatus = "IN_FLIGHT", updatedAt = System.currentTimeMillis())
        genericSyncDao.update(inFlight)
        syncLog(
            "generic mutation in-flight: ${wireEntity.entityType}.${wireEntity.operation} " +
                "entity=${wireEntity.entityId} retry=${wireEntity.retryCount}",
        )

        val response = try {
            when (wireEntity.entityType) {
                "CUSTOMER" -> syncGenericCustomer(inFlight)
                "VEHICLE" -> syncGenericVehicle(inFlight)
                "REPAIR_ORDER" -> syncGenericRepairOrder(inFlight)
                "REPAIR_ORDER_ITEM" -> syncGenericRepairOrderItem(inFlight)
                "PART" -> syncGenericPart(inFlight)
                "INVOICE" -> syncGenericInvoice(inFlight)
                "ESTIMATE" -> syncGenericEstimate(inFlight)
                "TIME_LOG" -> syncGenericTimeLog(inFlight)
                "REMINDER" -> syncGenericReminder(inFlight)
                "VEHICLE_PROFILE" -> syncGenericVehicleProfile(inFlight)
                "INVENTORY_TXN" -> syncGenericInventoryTxn(inFlight)
                "RBAC_USER" -> syncGenericRbacUser(inFlight)
                else -> return markGenericFailed(inFlight, "UNSUPPORTED_ENTITY")
            }
        } catch (error: Throwable) {
            // Only offline-syncable errors are handled here. Any other throwable propagates with
            // the row still stored as IN_FLIGHT.
            if (!isOfflineSyncableError(error)) {
                throw error
            }
            return deferGenericTransportFailure(inFlight, error)
        }

        if (!response.isSuccessful) {
            val parsed = parseApiError(response)
            val errorCode = parsed.code ?: "UNKNOWN"
            syncLog(
                "generic mutation failed: ${original.entityType}.${original.operation} " +
                    "entity=${original.entityId} code=$errorCode",
            )
            // Re-read the row so that a result another worker has written is not overwritten by
            // this failure.
            val latest = genericSyncDao.findById(original.id)
            // Another worker may have finished this row while the request was in flight.
            if (latest?.syncStatus == "SYNCED") {
                syncLog(
                    "generic mutation already reconciled by parallel worker: " +
                        "${original.entityType}.${original.operation} entity=${original.entityId}",
                )
                return MutationSyncOutcome.SYNCED
            }
            // These resolvers run in order and the first non-null outcome is returned. They sit
            // before the retry and failure branches, which would otherwise count a resolvable
            // duplicate create or stale item version as a failed attempt.
            maybeResolveDuplicateVehicleCreate(inFlight, response, parsed)?.let { return it }
            maybeResolveDuplicateCustomerCreate(inFlight, response, parsed)?.let { return it }
            maybeRetryRepairOrderItemCreateWithRefreshedVersion(inFlight, response, parsed)?.let { return it }
            // A transient server error raises retryCount by one (for example 2 becomes 3), and
            // nextFailureStatus decides whether the row stays retryable or becomes DEAD. A DEAD
            // row is reported as FAILED rather than DEFERRED.
            retryableServerErrorCode(response.code(), errorCode)?.let { serverCode ->
                val nextRetry = original.retryCount + 1
                val status = nextFailureStatus(nextRetry)
                genericSyncDao.update(
                    inFlight.copy(
                        syncStatus = status,
                        retryCount = nextRetry,
                        errorCode = serverCode,
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
                if (status == "DEAD") {
                    enqueueDeadMutationHealth(
                        inFlight.id,
                        inFlight.entityType,
                        inFlight.entityId,
                        inFlight.operation,
                        nextRetry,
                        serverCode,
                    )
                }
                syncLog(
                    "generic mutation deferred after transient server failure: ${original.entityType}.${original.operation} " +
                        "entity=${original.entityId} code=$serverCode",
                )
                return if (status == "DEAD") MutationSyncOutcome.FAILED else MutationSyncOutcome.DEFERRED
            }
            // Unlike the transient-error branch, this deferral leaves retryCount unchanged.
            if (shouldDeferRepairOrderUpdateUntilCreate(
                    inFlight,
                    response.code(),
                    errorCode,
                )
            ) {
                genericSyncDao.update(
                    inFlight.copy(
                        syncStatus = "PENDING",
                        errorCode = "DEPENDENCY_PENDING",
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
                syncLog(
                    "generic mutation deferred until repair create syncs: ${original.entityType}.${original.operation} " +
                        "entity=${original.entityId}",
                )
                return MutationSyncOutcome.DEFERRED
            }
            // A conflict stores the server's current version from the error body. It always
            // returns CONFLICT, even when the row turns DEAD.
            if (errorCode == "VERSION_CONFLICT") {
                val nextRetry = original.retryCount + 1
                val status = nextFailureStatus(nextRetry, true)
                genericSyncDao.update(
                    inFlight.copy(
                        syncStatus = status,
                        retryCount = nextRetry,
                        currentVersion = parsed.currentVersion,
                        errorCode = errorCode,
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
                if (status == "DEAD") {
                    enqueueDeadMutationHealth(
                        inFlight.id,
                        inFlight.entityType,
                        inFlight.entityId,
                        inFlight.operation,
                        nextRetry,
                        errorCode,
                    )
                }
                return MutationSyncOutcome.CONFLICT
            }
            // Every other error counts as a failed attempt and returns FAILED, whichever status
            // was stored.
            val nextRetry = original.retryCount + 1
            val status = nextFailureStatus(nextRetry)
            genericSyncDao.update(
                inFlight.copy(
                    syncStatus = status,
                    retryCount = nextRetry,
                    errorCode = errorCode,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            if (status == "DEAD") {
                enqueueDeadMutationHealth(
                    inFlight.id,
                    inFlight.entityType,
                    inFlight.entityId,
                    inFlight.operation,
                    nextRetry,
                    errorCode,
                )
            }
            return MutationSyncOutcome.FAILED
        }

        // Create responses are reconciled before the row is marked SYNCED. A body that is not a
        // map is passed on as null.
        if (original.entityType == "CUSTOMER" && original.operation == "CREATE") {
            val body = response.body() as? Map<*, *>
            reconcileCreatedCustomer(original, body)
        } else if (original.entityType == "VEHICLE" && original.operation == "CREATE") {
            val body = response.body() as? Map<*, *>
            reconcileCreatedVehicle(original, body)
        } else if (original.entityType == "REPAIR_ORDER" && original.operation == "CREATE") {
            val body = response.body() as? Map<*, *>
            reconcileCreatedRepairOrder(original, body)
        }
        // This check is kept outside the chain above. The entity types differ, so at most one
        // reconcile call runs per mutation.
        if (original.entityType == "REPAIR_ORDER_ITEM" && original.operation == "CREATE") {
            val body = response.body() as? Map<*, *>
            reconcileCreatedRepairOrderItem(original, body)
        }

        genericSyncDao.update(
            inFlight.copy(
                syncStatus = "SYNCED",
                errorCode = null,
                updatedAt = System.currentTimeMillis(),
            ),
        )
        // The outbox event is emitted only after the row is stored as SYNCED.
        emitVehicleEventOutboxForGenericSuccess(original)
        syncLog(
            "generic mutation success: ${original.entityType}.${original.operation} entity=${original.entityId}",
        )
        return MutationSyncOutcome.SYNCED
    }

}
