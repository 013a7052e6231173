/*
 * Groups pull-sync changes into one list per entity type.
 */
package com.belterix.data.remote

/**
 * No list is nullable, so a type with no changes is an empty list.
 */
data class PullSyncChanges(
    val invoices: List<InvoicePullItem>,
    val payments: List<PaymentPullItem>,
    val customers: List<CustomerPullItem>,
    val vehicles: List<VehiclePullItem>,
    val repairOrders: List<RepairOrderPullItem>,
    val repairOrderItems: List<RepairOrderItemPullItem>,
    val parts: List<PartPullItem>,
    val inventoryTransactions: List<InventoryTransactionPullItem>
)
