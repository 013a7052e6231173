package com.belterix.data.repository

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
import com.belterix.data.local.VehicleEventOutboxDao
import com.belterix.data.local.VehicleEventOutboxEntity

class Repository(
    private val invoiceSyncDao: InvoiceSyncDao,
    private val paymentSyncDao: PaymentSyncDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val genericSyncDao: GenericSyncDao,
    private val vehicleEventOutboxDao: VehicleEventOutboxDao,
    private val deviceHealthOutboxDao: DeviceHealthOutboxDao,
) {
    // Runs the requeue and heal steps, then finds entries stuck in the in-flight state for
    // more than 45 seconds and marks them failed, or dead once their retries are used up.
    suspend fun recoverStaleSyncQueue() {
        // One timestamp is taken for the whole pass, so every row here is aged against and stamped
        // with the same instant.
        val now = System.currentTimeMillis()
        // These steps run before the stale scans, so the scans see whatever statuses these steps
        // leave behind.
        healVehicleAndRepairCreateDependencyChain(now)
        recoverOrphanedRepairOrderUpdatesAsCreates(now)
        requeueRepairOrderUpdatesWaitingForCreate(now)
        requeueRetryableGenericFailures(now)
        requeueInvoiceCreateFailuresAfterOfflineStatusHeal(now)
        requeuePotentialDuplicateCustomerCreates(now)
        healRetryablePaymentFailures(now)
        // The age test is strict, so a row last updated exactly 45000 ms ago stays in flight. For
        // example, a row updated 50000 ms before now gives 50000 > 45000 and is recovered.
        genericSyncDao.listByStatus("IN_FLIGHT")
            .filter { now - it.updatedAt > 45000L }
            .forEach { row ->
                syncLog("recover stale generic in-flight: ${row.entityType}.${row.operation} entity=${row.entityId}")
                // retryCount is not raised here, so a row at 2 becomes FAILED and one at 3 or more
                // becomes DEAD. Setting updatedAt to now restarts the row's age.
                genericSyncDao.update(
                    row.copy(
                        status = if (row.retryCount >= 3) "DEAD" else "FAILED",
                        updatedAt = now,
                    )
                )
            }
        // Each queue below uses the same 45-second and three-retry rules as the generic queue.
        invoiceSyncDao.listByStatus("IN_FLIGHT")
            .filter { now - it.updatedAt > 45000L }
            .forEach { row ->
                syncLog("recover stale invoice in-flight: ${row.operation} invoice=${row.invoiceId}")
                invoiceSyncDao.update(row.copy(status = if (row.retryCount >= 3) "DEAD" else "FAILED", updatedAt = now))
            }
        paymentSyncDao.listByStatus("IN_FLIGHT")
            .filter { now - it.updatedAt > 45000L }
            .forEach { row ->
                syncLog("recover stale payment in-flight: invoice=${row.invoiceId}")
                paymentSyncDao.update(row.copy(status = if (row.retryCount >= 3) "DEAD" else "FAILED", updatedAt = now))
            }
        repairOrderSyncDao.listByStatus("IN_FLIGHT")
            .filter { now - it.updatedAt > 45000L }
            .forEach { row ->
                syncLog("recover stale repair in-flight: repair=${row.repairOrderId}")
                repairOrderSyncDao.update(row.copy(status = if (row.retryCount >= 3) "DEAD" else "FAILED", updatedAt = now))
            }
        vehicleEventOutboxDao.listByStatus("IN_FLIGHT")
            .filter { now - it.updatedAt > 45000L }
            .forEach { row ->
                syncLog("recover stale event outbox in-flight: ${row.eventType} vehicle=${row.vehicleId}")
                vehicleEventOutboxDao.update(row.copy(status = if (row.retryCount >= 3) "DEAD" else "FAILED", updatedAt = now))
            }
        deviceHealthOutboxDao.listByStatus("IN_FLIGHT")
            .filter { now - it.updatedAt > 45000L }
            .forEach { row ->
                syncLog("recover stale health outbox in-flight: ${row.eventType} vehicle=${row.vehicleId}")
                deviceHealthOutboxDao.update(row.copy(status = if (row.retryCount >= 3) "DEAD" else "FAILED", updatedAt = now))
            }
    }
}
