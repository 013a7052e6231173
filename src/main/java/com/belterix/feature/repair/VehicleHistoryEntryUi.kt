/*
 * Groups a repair order, a nullable invoice and its line items for one history entry.
 */
package com.belterix.feature.repair

internal data class VehicleHistoryEntryUi(
    val repair: RepairOrderUi,
    val invoice: InvoiceUi?,
    val lineItems: List<RepairOrderItemUi>,
)
