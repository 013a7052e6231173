package com.belterix.feature.dashboard

// Selects the vehicle and copies its plate number into the input.
internal class VehicleSelectAction(
    private val vehicle: DirectSaleVehicleUi,
    private val selectedVehicle: androidx.compose.runtime.MutableState<DirectSaleVehicleUi?>,
    private val plateInput: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedVehicle.value = vehicle
        // This writes the state directly rather than through the plate change handler, so the
        // selection just made is kept.
        plateInput.value = vehicle.plateNumber
    }
}
