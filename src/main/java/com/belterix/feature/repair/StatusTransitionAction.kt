/*
 * Applies the status transition given by option to the repair captured at construction and reports
 * the localized result in actionMessage.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StatusTransitionAction(
    private val selectedRepair: RepairOrderUi?,
    private val scope: CoroutineScope,
    private val onTransitionStatus: suspend (
        repairId: String,
        toStatus: String,
        repairVersion: Int,
        reason: String?,
    ) -> Unit,
    private val option: RepairTransitionUi,
    private val i18n: BelteRixI18n,
    private val showStatusMenu: MutableState<Boolean>,
    private val actionMessage: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // With no selected repair, the click does nothing and no message is set.
        val repair = selectedRepair ?: return
        scope.launch {
            actionMessage.value = runCatching {
                // A fixed reason string is sent only when the transition requires one. Otherwise
                // the reason is null.
                onTransitionStatus(
                    repair.id,
                    option.toStatus,
                    repair.version,
                    if (option.requiresReason) "Updated from vehicle station" else null,
                )
                // Reached only if the transition call did not throw, so a failure leaves the
                // status menu open.
                showStatusMenu.value = false
            }.fold(
                onSuccess = { i18n.t("vehicle.statusUpdated", vars = mapOf("status" to friendlyRepairStatus(option.toStatus))) },
                onFailure = { it.message ?: i18n.t("vehicle.unableStatus") },
            )
        }
    }
}
