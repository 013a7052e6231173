/*
 * Assigns the selected mechanic to the job captured at construction and reports the outcome in
 * actionMessage. Validation runs synchronously, and the call itself runs in a launched coroutine.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AssignMechanicAction(
    private val selectedRepair: RepairOrderUi?,
    private val scope: CoroutineScope,
    private val selectedMechanicId: MutableState<String>,
    private val actionMessage: MutableState<String>,
    private val onAssignMechanic: suspend (repairId: String, repairVersion: Int, mechanicId: String) -> Unit,
    private val showAssignMenu: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        val repair = selectedRepair
        // A blank mechanic id counts as no selection.
        if (repair == null || selectedMechanicId.value.isBlank()) {
            actionMessage.value = "No active job or mechanic selected"
            return
        }
        scope.launch {
            // The menu closes only if onAssignMechanic returns normally. A thrown exception's
            // message becomes the status, with a fixed fallback when it has none.
            actionMessage.value = runCatching {
                onAssignMechanic(repair.id, repair.version, selectedMechanicId.value)
                showAssignMenu.value = false
            }.fold(
                onSuccess = { "Mechanic assigned" },
                onFailure = { it.message ?: "Unable to assign mechanic" },
            )
        }
    }
}
