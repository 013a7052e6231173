package com.belterix.data.repository

import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.RepairOrderSyncEntity
import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Repository(
    private val paymentSyncDao: PaymentSyncDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val triggerSync: () -> Unit,
    private val customerPayloadAdapter: JsonAdapter<GenericCustomerPayload>,
    private val vehiclePayloadAdapter: JsonAdapter<GenericVehiclePayload>
) {

    companion object {
        /**
         * Shared through the companion object, so every Repository instance waits on the same lock
         * and only one financial sync run happens at a time.
         */
        private val syncRunMutex = Mutex()
        private val RETRYABLE_SYNC_ERROR_CODES = setOf(
            MutationErrorCodes.UNAUTHENTICATED,
            MutationErrorCodes.AUTH_PROVIDER_ERROR,
            MutationErrorCodes.INTERNAL,
            MutationErrorCodes.UNAVAILABLE,
            MutationErrorCodes.NETWORK_ERROR
        )
    }

    /**
     * Runs the financial mutation sync up to three times and throws unless the queued payment
     * was synced or can be left to the background sync.
     */
    suspend fun confirmQueuedPaymentOrThrow(localId: String) {
        // These codes, along with the transport and auth codes, leave the payment deferred rather
        // than failed. Any other error code fails it.
        val retryableCodes = setOf(
            "REFRESHED_VERSION",
            "RETRY_FINALIZE_INVOICE",
            "FINANCIAL_LOCKED",
            "DEPENDENCY_PENDING"
        ) + RETRYABLE_SYNC_ERROR_CODES
        var outcome = MutationSyncOutcome.DEFERRED
        repeat(3) { attempt ->
            outcome = syncRunMutex.withLock {
                syncPendingFinancialMutationsLocked()
                val entity = paymentSyncDao.findByLocalId(localId)
                // A missing queue row counts as synced.
                if (entity == null) {
                    MutationSyncOutcome.SYNCED
                } else {
                    when (entity.syncStatus) {
                        "SYNCED" -> MutationSyncOutcome.SYNCED
                        "DEAD" -> MutationSyncOutcome.FAILED
                        "PENDING", "IN_FLIGHT", "CONFLICT", "FAILED" ->
                            if (entity.lastErrorCode in retryableCodes) {
                                MutationSyncOutcome.DEFERRED
                            } else {
                                MutationSyncOutcome.FAILED
                            }
                        else -> MutationSyncOutcome.DEFERRED
                    }
                }
            }
            if (outcome == MutationSyncOutcome.SYNCED ||
                outcome == MutationSyncOutcome.FAILED ||
                outcome == MutationSyncOutcome.CONFLICT
            ) {
                return@repeat
            }
            // This is read outside the lock, so it may already reflect a sync run started
            // elsewhere.
            val latest = paymentSyncDao.findByLocalId(localId)
            // A null code is never in the set. The pull and the 250 ms wait happen only after
            // attempts 0 and 1, so there is no wait after the last attempt.
            if (latest?.lastErrorCode in retryableCodes && attempt < 2) {
                // Refresh server state before the next attempt
                pullAndMergeBestEffort("payment-confirmation")
                delay(250L)
            }
        }

        when (outcome) {
            MutationSyncOutcome.SYNCED -> {
                pullAndMergeBestEffort("payment-confirmation-success")
            }
            MutationSyncOutcome.CONFLICT ->
                throw IllegalStateException("Invoice changed on server. Refresh the job and collect again.")
            MutationSyncOutcome.FAILED, MutationSyncOutcome.DEFERRED -> {
                val entity = paymentSyncDao.findByLocalId(localId)
                // Deferral is re-checked from the stored row. A retryable code under any status
                // other than PENDING, IN_FLIGHT or FAILED, such as CONFLICT, still throws here.
                if (entity == null ||
                    entity.syncStatus !in setOf("PENDING", "IN_FLIGHT", "FAILED") ||
                    entity.lastErrorCode !in retryableCodes
                ) {
                    throw IllegalStateException(describePaymentSyncFailure(entity?.lastErrorCode))
                }
                syncLog("payment confirmation deferred to background: invoice=${entity.invoiceId} code=${entity.lastErrorCode}")
                // The payment stays queued, and the background sync is asked to finish it.
                triggerSync()
            }
            else -> Unit
        }
    }

    /** Queues a repair order status transition, reflects it on the local repair order and triggers a sync. */
    suspend fun enqueueRepairOrderStatusTransition(
        repairOrderId: String,
        toStatus: String,
        expectedVersion: Int,
        reason: String
    ) {
        val now = System.currentTimeMillis()
        // The row starts as PENDING with its error fields cleared.
        repairOrderSyncDao.upsert(
            RepairOrderSyncEntity(
                repairOrderId = repairOrderId,
                actionType = "STATUS_TRANSITION",
                toStatus = toStatus,
                expectedVersion = expectedVersion,
                idempotencyKey = reason,
                state = "PENDING",
                lastErrorCode = null,
                lastErrorMessage = null,
                createdAtMillis = now,
                updatedAtMillis = now
            )
        )
        syncLog("enqueue repair status mutation: repair=$repairOrderId to=$toStatus")
        // The local status changes only after the mutation is queued, so the change shown on
        // screen always has a pending mutation behind it.
        reflectLocalRepairStatus(repairOrderId, toStatus)
        triggerSync()
    }

    /** Enqueue a customer update mutation (name, phone, email, address) */
    suspend fun enqueueCustomerUpdate(
        customerId: String,
        name: String?,
        phone: String?,
        email: String?,
        address: String?,
        expectedVersion: Int
    ) {
        val payload = GenericCustomerPayload(
            id = null,
            name = name,
            phone = phone,
            email = email,
            address = address,
            expectedVersion = expectedVersion
        )
        val payloadJson = customerPayloadAdapter.toJson(payload)
        enqueueGenericMutation(
            entityType = "CUSTOMER",
            entityId = customerId,
            operation = "UPDATE",
            payload = payloadJson
        )
    }

    /** Enqueue a customer delete mutation */
    suspend fun enqueueCustomerDelete(customerId: String, expectedVersion: Int) {
        enqueueGenericMutation(
            entityType = "CUSTOMER",
            entityId = customerId,
            operation = "DELETE",
            payload = """{"expectedVersion":$expectedVersion}"""
        )
    }

    /** Enqueue a vehicle update mutation (make, model, year, vin, plate) */
    suspend fun enqueueVehicleUpdate(
        vehicleId: String,
        customerId: String?,
        make: String?,
        model: String?,
        year: Int?,
        vin: String?,
        plateNumber: String?,
        expectedVersion: Int
    ) {
        val payload = GenericVehiclePayload(
            id = null,
            customerId = customerId,
            make = make,
            model = model,
            year = year,
            vin = vin,
            plate = plateNumber,
            expectedVersion = expectedVersion
        )
        // The payload is serialised here and queued as a string.
        val payloadJson = vehiclePayloadAdapter.toJson(payload)
        enqueueGenericMutation(
            entityType = "VEHICLE",
            entityId = vehicleId,
            operation = "UPDATE",
            payload = payloadJson
        )
    }

    /** Enqueue a vehicle delete mutation */
    suspend fun enqueueVehicleDelete(vehicleId: String, expectedVersion: Int) {
        enqueueGenericMutation(
            entityType = "VEHICLE",
            entityId = vehicleId,
            operation = "DELETE",
            payload = """{"expectedVersion":$expectedVersion}"""
        )
    }

}
