package com.belterix.data.repository

import com.belterix.data.local.DeviceHealthOutboxDao
import com.belterix.data.local.DeviceHealthOutboxEntity
import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.InvoiceSyncEntity
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.PaymentSyncEntity
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.RepairOrderSyncEntity
import com.belterix.data.local.VehicleEventOutboxDao
import com.belterix.data.local.VehicleEventOutboxEntity
import com.belterix.sync.SyncStateStore
import java.util.UUID

class Repository(
    private val invoiceSyncDao: InvoiceSyncDao,
    private val paymentSyncDao: PaymentSyncDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val vehicleEventOutboxDao: VehicleEventOutboxDao,
    private val deviceHealthOutboxDao: DeviceHealthOutboxDao,
    private val syncStateStore: SyncStateStore
) {

    private suspend fun recoverableInvoiceRecords(): List<InvoiceSyncEntity> {
        val pending = invoiceSyncDao.listByStatus("PENDING")
        // Failed records with three or more retries are left out here, so they stay FAILED and
        // this method never returns them again.
        val failed = invoiceSyncDao.listByStatus("FAILED")
            .filter { it.retryCount < 3 }
        // sortedBy is stable, so pending records stay ahead of failed ones with the same
        // retryCount, and the least-tried records come first.
        return (pending + failed).sortedBy { it.retryCount }
    }

    private suspend fun recoverablePaymentRecords(): List<PaymentSyncEntity> {
        val pending = paymentSyncDao.listByStatus("PENDING")
        val failed = paymentSyncDao.listByStatus("FAILED")
            .filter { it.retryCount < 3 }
        return (pending + failed).sortedBy { it.retryCount }
    }

    private suspend fun recoverableRepairOrderRecords(): List<RepairOrderSyncEntity> {
        val pending = repairOrderSyncDao.listByStatus("PENDING")
        val failed = repairOrderSyncDao.listByStatus("FAILED")
            .filter { it.retryCount < 3 }
        return (pending + failed).sortedBy { it.retryCount }
    }

    private suspend fun recoverableVehicleEventOutboxRecords(): List<VehicleEventOutboxEntity> {
        val pending = vehicleEventOutboxDao.listByStatus("PENDING")
        val now = System.currentTimeMillis()
        // Failed records are only picked up once their retry time has passed
        val failed = vehicleEventOutboxDao.listReadyByStatus("FAILED", now)
            .filter { it.retryCount < 3 }
        return (pending + failed).sortedBy { it.retryCount }
    }

    private suspend fun recoverableDeviceHealthOutboxRecords(): List<DeviceHealthOutboxEntity> {
        // Pending records are returned whatever their retry time; only the FAILED query takes now.
        val pending = deviceHealthOutboxDao.listByStatus("PENDING")
        val now = System.currentTimeMillis()
        val failed = deviceHealthOutboxDao.listReadyByStatus("FAILED", now)
            .filter { it.retryCount < 3 }
        return (pending + failed).sortedBy { it.retryCount }
    }

    private suspend fun enqueueVehicleEventOutbox(
        id: String,
        vehicleId: String,
        eventType: String,
        sourceType: String,
        sourceEntityId: String,
        payload: String,
        createdAt: Long = System.currentTimeMillis()
    ) {
        // A new sequence value is drawn on every call, even when the upsert replaces a record with
        // an existing id.
        val sequence = syncStateStore.nextVehicleEventSequence()
        // New records start PENDING with retryCount 0, and createdAt fills all three timestamp
        // fields.
        val record = VehicleEventOutboxEntity(
            id,
            vehicleId,
            eventType,
            "ANDROID",
            1,
            sequence,
            sourceType,
            sourceEntityId,
            payload,
            "PENDING",
            0,
            null,
            createdAt,
            createdAt,
            createdAt
        )
        vehicleEventOutboxDao.upsert(record)
        syncLog("enqueue vehicle event outbox: $eventType vehicle=$vehicleId source=$sourceType seq=$sequence")
    }

    // Deterministic id, so the same status change always maps to the same mutation
    private fun repairStatusClientMutationId(record: RepairOrderSyncEntity): String {
        val seed = "${record.repairOrderId}:${record.toStatus}:${record.createdAt}"
        // nameUUIDFromBytes gives a name-based (MD5, version 3) UUID, so equal seeds always give
        // equal ids; toByteArray encodes as UTF-8.
        return UUID.nameUUIDFromBytes(seed.toByteArray()).toString()
    }

    /**
     * This seed must match the record overload exactly, or the two paths give different ids for
     * the same change.
     */
    private fun repairStatusClientMutationId(
        repairOrderId: String,
        toStatus: String,
        createdAt: Long
    ): String {
        val seed = "$repairOrderId:$toStatus:$createdAt"
        return UUID.nameUUIDFromBytes(seed.toByteArray()).toString()
    }

}
