package com.belterix.feature.dashboard

import com.belterix.feature.repair.VehicleUi

// Uses the vehicle id as the list item key.
internal object VehicleIdSelector : (DirectSaleVehicleUi) -> Any {
    /**
     * Keys must be unique, so two vehicles sharing an id would collide.
     */
    override fun invoke(vehicle: DirectSaleVehicleUi): Any = vehicle.id
}

// Stable list key for vehicle items.
internal val vehicleIdSelector: (VehicleUi) -> Any = { it.id }
