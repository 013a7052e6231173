package com.belterix.data.repository

import com.belterix.data.local.CustomerDao
import com.belterix.data.local.DeviceHealthOutboxDao
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.InventoryTransactionDao
import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.PartDao
import com.belterix.data.local.PaymentDao
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderItemDao
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.VehicleDao
import com.belterix.data.local.VehicleEventOutboxDao

class Repository(
    private val customerDao: CustomerDao,
    private val vehicleDao: VehicleDao,
    private val repairOrderDao: RepairOrderDao,
    private val repairOrderItemDao: RepairOrderItemDao,
    private val invoiceDao: InvoiceDao,
    private val paymentDao: PaymentDao,
    private val partDao: PartDao,
    private val inventoryTransactionDao: InventoryTransactionDao,
    private val invoiceSyncDao: InvoiceSyncDao,
    private val paymentSyncDao: PaymentSyncDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val genericSyncDao: GenericSyncDao,
    private val vehicleEventOutboxDao: VehicleEventOutboxDao,
    private val deviceHealthOutboxDao: DeviceHealthOutboxDao
) {

    // Parca kullanimini yerel stoktan duser; eksiye dusen stoklari 0'da sinirlar.
    suspend fun reflectLocalRepairPartUsage(partId: String, quantity: Double) {
        val part = partDao.findById(partId) ?: return
        // toInt truncates toward zero, so 2.7 removes 2 units and anything under 1, zero or
        // negative leaves stock unchanged.
        val qty = quantity.toInt()
        if (qty <= 0) return
        partDao.upsert(part.copy(currentStock = (part.currentStock - qty).coerceAtLeast(0), updatedAt = System.currentTimeMillis()))
    }

    /**
     * Adds back with no upper bound, so this is not an exact inverse once the deduction was
     * clamped: stock 1, use 3 gives 0, restore 3 gives 3.
     */
    suspend fun restoreLocalRepairPartUsage(partId: String, quantity: Double) {
        val part = partDao.findById(partId) ?: return
        val qty = quantity.toInt()
        if (qty <= 0) return
        partDao.upsert(part.copy(currentStock = part.currentStock + qty, updatedAt = System.currentTimeMillis()))
    }

    /**
     * Pending sync and outbox entries are cleared first, so no queued change outlives the records
     * removed below.
     */
    private suspend fun clearLocalStateForFreshSession() {
        paymentSyncDao.clearAll()
        invoiceSyncDao.clearAll()
        repairOrderSyncDao.clearAll()
        genericSyncDao.clearAll()
        vehicleEventOutboxDao.clearAll()

        paymentDao.clearAll()
        invoiceDao.clearAll()
        repairOrderItemDao.clearAll()
        repairOrderDao.clearAll()
        vehicleDao.clearAll()
        customerDao.clearAll()
        inventoryTransactionDao.clearAll()
        partDao.clearAll()
        deviceHealthOutboxDao.clearAll()
    }
}
