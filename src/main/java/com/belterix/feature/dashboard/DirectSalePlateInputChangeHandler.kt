package com.belterix.feature.dashboard

// Updates the plate input and clears the selected vehicle and message.
internal class DirectSalePlateInputChangeHandler(
    private val plateInput: androidx.compose.runtime.MutableState<String>,
    private val selectedVehicle: androidx.compose.runtime.MutableState<DirectSaleVehicleUi?>,
    private val message: androidx.compose.runtime.MutableState<String?>
) : (String) -> Unit {
    override fun invoke(value: String) {
        plateInput.value = value
        // Any edit drops the earlier selection, because the typed plate may no longer match that
        // vehicle.
        selectedVehicle.value = null
        message.value = null
    }
}
