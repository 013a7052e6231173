package com.belterix.data.repository

import com.belterix.data.local.DeviceHealthOutboxDao
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.RepairOrderSyncEntity
import com.belterix.data.local.VehicleEventOutboxDao

class Repository(
    private val invoiceSyncDao: InvoiceSyncDao,
    private val paymentSyncDao: PaymentSyncDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val genericSyncDao: GenericSyncDao,
    private val vehicleEventOutboxDao: VehicleEventOutboxDao,
    private val deviceHealthOutboxDao: DeviceHealthOutboxDao
) {
    // Marks rows retried too often as dead, then purges orphaned and invalid sync rows.
    private suspend fun normalizeDataAfterMigration(now: Long = System.currentTimeMillis()) {
        syncLog("post-migration normalization begin")
        // The limit of 3 matches the retryCount < 3 filter in recoverableGenericRecords, so change
        // both together.
        genericSyncDao.markOverRetriedAsDead(now, 3)
        invoiceSyncDao.markOverRetriedAsDead(now, 3)
        paymentSyncDao.markOverRetriedAsDead(now, 3)
        repairOrderSyncDao.markOverRetriedAsDead(now, 3)
        vehicleEventOutboxDao.markOverRetriedAsDead(now, 3)
        deviceHealthOutboxDao.markOverRetriedAsDead(now, 3)
        invoiceSyncDao.deleteOrphanedRecords()
        paymentSyncDao.deleteOrphanedRecords()
        paymentSyncDao.deleteNonPositiveRecords()
        repairOrderSyncDao.deleteOrphanedRecords()
        genericSyncDao.deleteOrphanedCustomerRows()
        genericSyncDao.deleteOrphanedVehicleRows()
        genericSyncDao.deleteOrphanedRepairOrderRows()
        genericSyncDao.deleteOrphanedRepairOrderItemRows()
        genericSyncDao.deleteOrphanedPartRows()
        syncLog("post-migration normalization complete")
    }

    // Reloads transitions once per unresolved repair order; failures are ignored.
    private suspend fun reconcileResolvedRepairOrderStatusSync() {
        val candidates: List<RepairOrderSyncEntity> = repairOrderSyncDao.listByStatus("PENDING") +
            repairOrderSyncDao.listByStatus("FAILED") +
            repairOrderSyncDao.listByStatus("CONFLICT") +
            repairOrderSyncDao.listByStatus("DEAD")
        // An order can appear under several statuses, so distinctBy keeps its first row and loads
        // its transitions only once.
        candidates.distinctBy { it.repairOrderId }.forEach { sync ->
            runCatching {
                // runCatching drops each order's failure so the remaining orders are still
                // reloaded.
                loadRepairOrderTransitions(sync.repairOrderId)
            }
        }
    }

    private suspend fun recoverableGenericRecords(): List<GenericSyncEntity> {
        val pending = genericSyncDao.listByStatus("PENDING")
        val retryableFailed = genericSyncDao.listByStatus("FAILED")
            .filter { shouldRetryGenericFailure(it) && it.retryCount < 3 }
        // Sorting by id merges both lists into one order instead of putting all pending rows
        // first: pending 5 and 9 with failed 7 gives 5, 7, 9.
        return (pending + retryableFailed).sortedBy { it.id }
    }

    companion object
}
