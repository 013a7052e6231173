/*
 * When invoked, reads the current matches, picks the first whose plate equals the normalized plate
 * ignoring case, and opens it by id.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

private class OpenVehicleByPlate(
    private val existingVehicleMatches: MutableState<List<ExistingVehicleMatchUi>>,
    private val normalizedPlateNumber: String,
    private val onOpenVehicle: (String, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val match = existingVehicleMatches.value
            .firstOrNull { it.plateNumber.equals(normalizedPlateNumber, ignoreCase = true) }
        // No equal plate means no call.
        if (match != null) {
            onOpenVehicle(match.id, null)
        }
    }
}
