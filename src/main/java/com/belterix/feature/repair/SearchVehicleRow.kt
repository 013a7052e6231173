/*
 * Pairs a vehicle with a repair order and a customer, both of which may be null.
 */
package com.belterix.feature.repair

internal data class SearchVehicleRow(
    val vehicle: VehicleUi,
    val latestRepair: RepairOrderUi?,
    val customer: CustomerUi?,
)
