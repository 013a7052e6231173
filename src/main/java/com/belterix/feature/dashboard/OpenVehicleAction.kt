package com.belterix.feature.dashboard

import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi

// Passes "none" as the repair id when the vehicle has no repair yet.
internal fun openVehicleAction(
    onOpenVehicle: (String, String) -> Unit,
    vehicle: VehicleUi,
    latestRepair: RepairOrderUi?,
): () -> Unit = { onOpenVehicle(vehicle.id, latestRepair?.id ?: "none") }
