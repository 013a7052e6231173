package com.belterix.data.repository

import com.belterix.data.local.CustomerDao
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.InventoryTransactionDao
import com.belterix.data.local.InventoryTransactionEntity
import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.InvoiceEntity
import com.belterix.data.local.PartDao
import com.belterix.data.local.PartEntity
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderEntity
import com.belterix.data.local.RepairOrderItemDao
import com.belterix.data.local.RepairOrderItemEntity
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.VehicleDao
import com.belterix.data.local.VehicleEntity

class Repository(
    private val customerDao: CustomerDao,
    private val vehicleDao: VehicleDao,
    private val repairOrderDao: RepairOrderDao,
    private val repairOrderItemDao: RepairOrderItemDao,
    private val invoiceDao: InvoiceDao,
    private val partDao: PartDao,
    private val inventoryTransactionDao: InventoryTransactionDao,
    private val repairOrderSyncDao: RepairOrderSyncDao
) {
    // Resolves repair status sync rows whose target status the local repair order already has.
    private suspend fun resolveRepairOrderSyncRowsSatisfiedByLocalState() {
        // DEAD and CONFLICT rows are included, so even rows that stopped retrying get resolved
        // once the local order matches.
        val statusRows = buildList {
            addAll(repairOrderSyncDao.listByStatus("PENDING"))
            addAll(repairOrderSyncDao.listByStatus("IN_FLIGHT"))
            addAll(repairOrderSyncDao.listByStatus("FAILED"))
            addAll(repairOrderSyncDao.listByStatus("DEAD"))
            addAll(repairOrderSyncDao.listByStatus("CONFLICT"))
        }
        // One timestamp is taken per pass, so every row resolved here gets the same time.
        val now = System.currentTimeMillis()
        for (row in statusRows) {
            // Rows whose repair order no longer exists locally are skipped and stay in their
            // current sync status.
            val localOrder = repairOrderDao.findById(row.repairOrderId) ?: continue
            if (statusAlreadySatisfied(localOrder.status, row.toStatus)) {
                // This resolves every active row for this order and target status, not just the
                // current row, and records the local order's version with it.
                repairOrderSyncDao.resolveActiveForRepairOrderStatus(
                    row.repairOrderId,
                    row.toStatus,
                    localOrder.version,
                    now
                )
                syncLog(
                    "resolved stale repair status row from local state: " +
                        "repair=${row.repairOrderId} current=${localOrder.status} target=${row.toStatus}"
                )
            }
        }
    }

    /**
     * These readers return local tables directly and do not resolve sync rows first.
     */
    suspend fun listLocalParts(): List<PartEntity> = partDao.list()
    suspend fun listLocalInventoryTransactions(): List<InventoryTransactionEntity> = inventoryTransactionDao.list()
    suspend fun listLocalRepairOrders(): List<RepairOrderEntity> = repairOrderDao.list()
    suspend fun listLocalCustomers(): List<CustomerEntity> = customerDao.list()
    suspend fun listLocalVehicles(): List<VehicleEntity> = vehicleDao.list()
    suspend fun listLocalInvoices(): List<InvoiceEntity> = invoiceDao.list()
    suspend fun listLocalRepairOrderItems(repairOrderId: String): List<RepairOrderItemEntity> =
        repairOrderItemDao.listByRepairOrder(repairOrderId)
}
