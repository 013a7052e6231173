/*
 * Builds the click handler that confirms a mechanic assignment. With nothing selected, it only
 * prompts. Otherwise a coroutine assigns the mechanic, refreshes the expected version, closes the
 * sheet and logs the change, and any failure is reported in message.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun assignMechanicAction(i18n: BelteRixI18n, scope: CoroutineScope, selectedMechanicId: MutableState<String>, message: MutableState<String>, onAssignMechanic: suspend (String, Int, String) -> Unit, repair: RepairOrderUi, appendEvent: (String) -> Unit, expectedVersion: MutableState<Int>, onLoadRepairVersion: suspend (String) -> Int?, showAssignSheet: MutableState<Boolean>): () -> Unit = {
    if (selectedMechanicId.value.isBlank()) {
        message.value = i18n.t("activeWork.selectMechanic")
    } else {
        scope.launch {
            try {
                onAssignMechanic(repair.id, expectedVersion.value, selectedMechanicId.value)
                // Runs only after onAssignMechanic returns. If that call throws, this step and the
                // ones below are skipped and the sheet stays open.
                refreshExpectedRepairVersion(repair, onLoadRepairVersion, expectedVersion)
                showAssignSheet.value = false
                appendEvent(i18n.t("activeWork.mechanicChanged"))
                message.value = i18n.t("vehicle.mechanicAssigned")
            } catch (e: Throwable) {
                message.value = e.message ?: i18n.t("vehicle.unableAssignMechanic")
            }
        }
    }
}
