package com.belterix.data.repository

import com.belterix.core.vehicle.normalizeBdPlate
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.DeviceHealthOutboxDao
import com.belterix.data.local.DeviceHealthOutboxEntity
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.InvoiceSyncEntity
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.PaymentSyncEntity
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.RepairOrderSyncEntity
import com.belterix.data.local.VehicleEntity
import com.belterix.data.local.VehicleEventOutboxDao
import com.belterix.data.local.VehicleEventOutboxEntity
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID

class Repository(
    private val invoiceSyncDao: InvoiceSyncDao,
    private val paymentSyncDao: PaymentSyncDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val genericSyncDao: GenericSyncDao,
    private val vehicleEventOutboxDao: VehicleEventOutboxDao,
    private val deviceHealthOutboxDao: DeviceHealthOutboxDao
) {
    private suspend fun createLocalVehicleFromPlate(plateNumber: String): VehicleSearchOption {
        val normalizedPlate = normalizeBdPlate(plateNumber)
        val customerId = UUID.randomUUID().toString()
        val customerTs = System.currentTimeMillis()

        // The customer is written first because the vehicle row points at customerId. The plate
        // stands in as the name since no other customer detail exists yet.
        createCustomerLocal(
            CustomerEntity(
                id = customerId,
                name = normalizedPlate,
                phone = null,
                email = null,
                address = null,
                syncState = 1,
                updatedAt = customerTs
            )
        )

        val vehicleId = UUID.randomUUID().toString()
        val vehicleTs = System.currentTimeMillis()
        // Make and model are left blank. The stored plate is the normalized form, so later
        // searches compare against the same spelling.
        val newVehicle = VehicleEntity(
            vehicleId,
            customerId,
            "",
            "",
            null,
            null,
            normalizedPlate,
            1,
            vehicleTs
        )
        createVehicleLocal(newVehicle)

        // plateNumber is nullable on the entity, so orEmpty keeps the option's plate non-null.
        return VehicleSearchOption(
            newVehicle.id,
            newVehicle.plateNumber.orEmpty(),
            newVehicle.make,
            newVehicle.model
        )
    }

    /**
     * Extends IOException so rate limiting counts as a transport failure, reported with its own
     * RATE_LIMITED code.
     */
    private class SyncRateLimitedException : IOException("Server is rate limiting sync; retry later.")

    /**
     * Order matters: all three specific types are IOExceptions, so they must be matched before the
     * fallback. Any other throwable, even one that is not an IOException, is reported as
     * NETWORK_IO.
     */
    private fun transportErrorCode(throwable: Throwable): String = when (throwable) {
        is SyncRateLimitedException -> "RATE_LIMITED"
        is SocketTimeoutException -> "NETWORK_TIMEOUT"
        is UnknownHostException -> "NETWORK_DNS"
        else -> "NETWORK_IO"
    }

    private suspend fun deferRepairOrderTransportFailure(
        record: RepairOrderSyncEntity,
        throwable: Throwable
    ): MutationSyncOutcome {
        // The row goes back to PENDING with no retry count or delay, so the next sync pass tries
        // it again. lastError keeps only the transport code, not the message.
        repairOrderSyncDao.update(
            record.copy(
                pushState = "PENDING",
                lastError = transportErrorCode(throwable),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("repair mutation deferred for transport failure: repair=${record.repairOrderId} code=${transportErrorCode(throwable)}")
        return MutationSyncOutcome.DEFERRED
    }

    private suspend fun deferGenericTransportFailure(
        record: GenericSyncEntity,
        throwable: Throwable
    ): MutationSyncOutcome {
        genericSyncDao.update(
            record.copy(
                pushState = "PENDING",
                lastError = transportErrorCode(throwable),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("generic mutation deferred for transport failure: ${record.entityType}.${record.operation} entity=${record.entityId} code=${transportErrorCode(throwable)}")
        return MutationSyncOutcome.DEFERRED
    }

    private suspend fun deferInvoiceTransportFailure(
        record: InvoiceSyncEntity,
        throwable: Throwable
    ): MutationSyncOutcome {
        invoiceSyncDao.update(
            record.copy(
                pushState = "PENDING",
                lastError = transportErrorCode(throwable),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("invoice mutation deferred for transport failure: invoice=${record.invoiceId} code=${transportErrorCode(throwable)}")
        return MutationSyncOutcome.DEFERRED
    }

    private suspend fun deferPaymentTransportFailure(
        record: PaymentSyncEntity,
        throwable: Throwable
    ): MutationSyncOutcome {
        paymentSyncDao.update(
            record.copy(
                pushState = "PENDING",
                lastError = transportErrorCode(throwable),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("payment mutation deferred for transport failure: invoice=${record.invoiceId} code=${transportErrorCode(throwable)}")
        return MutationSyncOutcome.DEFERRED
    }

    private suspend fun deferVehicleEventTransportFailure(
        record: VehicleEventOutboxEntity,
        throwable: Throwable
    ): MutationSyncOutcome {
        // Backoff is computed from the incremented count, so the first failure waits
        // backoffDelayMs(1).
        val nextRetryCount = record.retryCount + 1
        // Unlike the mutation queues, outbox rows become FAILED with a retry count and a next
        // attempt time rather than going straight back to PENDING.
        vehicleEventOutboxDao.update(
            record.copy(
                pushState = "FAILED",
                retryCount = nextRetryCount,
                lastError = transportErrorCode(throwable),
                nextAttemptAt = System.currentTimeMillis() + backoffDelayMs(nextRetryCount),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("vehicle event outbox deferred for transport failure: ${record.eventType} vehicle=${record.vehicleId} code=${transportErrorCode(throwable)}")
        return MutationSyncOutcome.DEFERRED
    }

    private suspend fun deferDeviceHealthTransportFailure(
        record: DeviceHealthOutboxEntity,
        throwable: Throwable
    ): MutationSyncOutcome {
        val nextRetryCount = record.retryCount + 1
        deviceHealthOutboxDao.update(
            record.copy(
                pushState = "FAILED",
                retryCount = nextRetryCount,
                lastError = transportErrorCode(throwable),
                nextAttemptAt = System.currentTimeMillis() + backoffDelayMs(nextRetryCount),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("device health outbox deferred for transport failure: ${record.eventType} vehicle=${record.vehicleId} code=${transportErrorCode(throwable)}")
        return MutationSyncOutcome.DEFERRED
    }
}
