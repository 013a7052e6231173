/*
 * Builds a click handler that opens the check-in editor for the selected repair, handing
 * openCheckInEditor the caller's odometer, body-condition, color and other check-in state holders.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun VehicleCheckInEditorAction(
    selectedRepair: RepairOrderUi,
    checkInEditorRepairId: MutableState<String?>,
    checkInOdometer: MutableState<String>,
    checkInBodyCondition: MutableState<String>,
    checkInColor: MutableState<String>,
    checkInOthers: MutableState<String>,
): () -> Unit {
    // Returns a lambda, so openCheckInEditor runs only when the caller invokes it and not while
    // composing.
    return {
        openCheckInEditor(
            repairId = checkInEditorRepairId,
            odometer = checkInOdometer,
            bodyCondition = checkInBodyCondition,
            color = checkInColor,
            others = checkInOthers,
            selectedRepair = selectedRepair,
        )
    }
}
