/*
 * Opens a vehicle together with its latest repair order, passing the vehicle id and then the
 * repair id. It does nothing unless both are present.
 */
package com.belterix.feature.dashboard

import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi

internal class CustomersDirectoryScreenOpenVehicle(
    private val latestVehicle: VehicleUi?,
    private val latestRepair: RepairOrderUi?,
    private val onOpenVehicle: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val vehicle = latestVehicle ?: return
        val repair = latestRepair ?: return
        onOpenVehicle(vehicle.id, repair.id)
    }
}
