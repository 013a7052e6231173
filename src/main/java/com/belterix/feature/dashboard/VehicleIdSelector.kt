package com.belterix.feature.dashboard

// Uses the vehicle id as the list item key.
internal object VehicleIdSelector : (DirectSaleVehicleUi) -> Any {
    /**
     * Keys must be unique, so two vehicles sharing an id would collide.
     */
    override fun invoke(vehicle: DirectSaleVehicleUi): Any = vehicle.id
}
