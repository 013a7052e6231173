/*
 * Connects VehicleStationPrimaryCard's callbacks. Starting or editing a job clears the start-job
 * sheet's issue text, filter and preset error and then shows the sheet. Opening active work
 * forwards the repair id together with this vehicle's id.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun VehicleStationPrimaryItem(
    workflowState: VehicleWorkflowState,
    canStartOrContinue: Boolean,
    selectedRepair: RepairOrderUi?,
    startJobIssue: MutableState<String>,
    startJobFilterKey: MutableState<String>,
    startJobPresetError: MutableState<String?>,
    showStartJobSheet: MutableState<Boolean>,
    onOpenActiveWork: (String, String) -> Unit,
    vehicle: VehicleUi,
) {
    // The filter goes back to the "all" key each time, so an earlier filter choice does not carry
    // over.
    VehicleStationPrimaryCard(
        workflowState = workflowState,
        canStartOrContinue = canStartOrContinue,
        selectedRepair = selectedRepair,
        onStartOrEdit = {
            startJobIssue.value = ""
            startJobFilterKey.value = "all"
            startJobPresetError.value = null
            showStartJobSheet.value = true
        },
        onOpenActiveWork = { repairId -> onOpenActiveWork(vehicle.id, repairId) },
    )
}
