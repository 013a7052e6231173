/*
 * Quick-creates a vehicle from the normalized plate text in a coroutine on the given scope, with
 * the busy flag set while it runs. On success the new vehicle is selected, its plate number
 * replaces the plate input and a ready message is shown; on failure the error message is shown
 * instead.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DirectSaleCreateAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val onQuickCreateVehicle: suspend (String) -> DirectSaleVehicleUi,
    private val normalizedPlateInput: State<String>,
    private val selectedVehicle: MutableState<DirectSaleVehicleUi?>,
    private val plateInput: MutableState<String>,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            busy.value = true
            message.value = runCatching {
                val vehicle = onQuickCreateVehicle(normalizedPlateInput.value)
                selectedVehicle.value = vehicle
                plateInput.value = vehicle.plateNumber
                "Vehicle ready: ${vehicle.plateNumber}"
            }.getOrElse {
                // Falls back to fixed text when the exception has no message.
                it.message ?: "Unable to create vehicle"
            }
            // Because runCatching captures the failure, busy is cleared after errors too.
            busy.value = false
        }
    }
}
