/*
 * Ties a single repair order item to its repair and a nullable invoice.
 */
package com.belterix.feature.repair

internal data class VehiclePartConsumptionUi(
    val repair: RepairOrderUi,
    val invoice: InvoiceUi?,
    val item: RepairOrderItemUi,
)
