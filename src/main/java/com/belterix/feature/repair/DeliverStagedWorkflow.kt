/*
 * Gates delivery of a repair on payment. When invoked, a positive invoice balance goes to the
 * payment action. Otherwise a coroutine on the held scope passes every stored callback and state
 * holder to activeWorkScreenTransition with the target DELIVERED.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit so it can serve as a click handler. invoiceDue is fixed at construction,
 * so a balance paid later changes the outcome only for a new instance.
 */
internal class DeliverStagedWorkflow(
    private val invoiceDue: Double,
    private val collectPaymentAction: () -> Unit,
    private val scope: CoroutineScope,
    private val repair: RepairOrderUi,
    private val i18n: BelteRixI18n,
    private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    private val appendEvent: (String) -> Unit,
    private val onJobClosed: () -> Unit,
    private val localStatusState: MutableState<String>,
    private val transitionsState: MutableState<List<RepairTransitionUi>>,
    private val messageState: MutableState<String>,
    private val expectedVersionState: MutableState<Int>,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val repairItemsState: MutableState<List<RepairOrderItemUi>>,
) : () -> Unit {
    override fun invoke() {
        // An outstanding balance must be collected before the vehicle can be delivered.
        if (invoiceDue > 0.0) {
            // For example, an invoiceDue of 25.0 takes this branch and starts no status change,
            // while 0.0 or a negative value falls through to the transition.
            collectPaymentAction()
        } else {
            scope.launch {
                activeWorkScreenTransition(repair, i18n, onTransitionStatus, appendEvent, onJobClosed, localStatusState, transitionsState, messageState, expectedVersionState, scope, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItemsState, "DELIVERED", "Delivered from active work")
            }
        }
    }
}
