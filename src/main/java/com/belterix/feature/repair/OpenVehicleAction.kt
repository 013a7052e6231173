/*
 * Click handler that sends the vehicle id and the latest repair's id to onOpenVehicle, or the
 * literal "none" when there is no repair.
 */
package com.belterix.feature.repair

internal class OpenVehicleAction(
    private val onOpenVehicle: (String, String) -> Unit,
    private val vehicle: VehicleUi,
    private val latestRepair: RepairOrderUi?,
) : () -> Unit {
    override fun invoke() {
        onOpenVehicle(vehicle.id, latestRepair?.id ?: "none")
    }
}
