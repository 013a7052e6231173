/*
 * Holds a list of items for one repair and nullable invoice, unlike VehiclePartConsumptionUi's
 * single item.
 */
package com.belterix.feature.repair

internal data class VehiclePartConsumptionGroupUi(
    val repair: RepairOrderUi,
    val invoice: InvoiceUi?,
    val items: List<RepairOrderItemUi>,
)
