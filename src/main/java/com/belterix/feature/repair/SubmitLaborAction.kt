/*
 * Validates the labor form and starts adding a labor item to the repair order in a coroutine. The
 * class itself only checks the busy flag and the input; it hands its states and callbacks to
 * AddLaborItemAction, which does the create and the follow-up work. It implements () -> Unit, so
 * an instance can be passed straight in as a click handler.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

internal class SubmitLaborAction(
    private val i18n: BelteRixI18n,
    private val scope: CoroutineScope,
    private val activeActionState: MutableState<String?>,
    private val laborQuantityState: MutableState<String>,
    private val laborAmountState: MutableState<String>,
    private val laborDescriptionState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val onCreateRepairItem: suspend (String, Int, String, String?, String, String, Double, Double) -> Unit,
    private val repair: RepairOrderUi,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val appendEvent: (String) -> Unit,
    private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val expectedVersionState: MutableState<Int>,
    private val localStatusState: MutableState<String>,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val transitionsState: MutableState<List<RepairTransitionUi>>,
    private val repairItemsState: MutableState<List<RepairOrderItemUi>>,
    private val showAddLaborSheetState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = submitLabor()

    fun submitLabor() {
        // Another action is still running
        if (activeActionState.value != null) return
        // Blank or non-numeric text yields null here, which the check below rejects.
        val quantity = laborQuantityState.value.toDoubleOrNull()
        val unitPrice = laborAmountState.value.toDoubleOrNull()
        // Description must be non-blank, quantity above zero and price zero or more: quantity "2"
        // with price "0" passes, while quantity "0" or "abc" fails.
        if (laborDescriptionState.value.isBlank() || quantity == null || quantity <= 0 || unitPrice == null || unitPrice < 0) {
            messageState.value = i18n.t("activeWork.invalidLaborInput")
            return
        }
        // UNDISPATCHED runs the block at once in the caller's thread, up to its first suspension,
        // instead of queuing it on the scope's dispatcher.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The parsed quantity and unit price are passed on as non-null values that have
            // already been checked.
            AddLaborItemAction(
                onCreateRepairItem,
                repair,
                quantity,
                unitPrice,
                onLoadRepairItems,
                appendEvent,
                i18n,
                activeActionState,
                onTransitionStatus,
                onReconcileRepairOrder,
                expectedVersionState,
                localStatusState,
                onLoadRepairVersion,
                onLoadTransitions,
                transitionsState,
                messageState,
                laborDescriptionState,
                repairItemsState,
                scope,
                showAddLaborSheetState,
            ).addItem()
        }
    }
}
