/*
 * Wraps the delivery-completion-and-close flow in a plain no-argument callback, so it can be
 * handed to anything expecting () -> Unit. The constructor captures the repair, translator, UI
 * state holders and the suspend loaders and callbacks. Each invoke launches a coroutine in the
 * given scope and passes all of them, plus the scope itself, to completeDeliveryAndClose.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Click handler that runs the delivery completion and job close in [scope]. */
internal class CompleteDeliveryAndCloseAction(
    private val scope: CoroutineScope,
    private val activeActionState: MutableState<String?>,
    private val localStatusState: MutableState<String>,
    private val repair: RepairOrderUi,
    private val i18n: BelteRixI18n,
    private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    private val appendEvent: (String) -> Unit,
    private val onJobClosed: () -> Unit,
    private val transitionsState: MutableState<List<RepairTransitionUi>>,
    private val messageState: MutableState<String>,
    private val expectedVersionState: MutableState<Int>,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val repairItemsState: MutableState<List<RepairOrderItemUi>>,
) : () -> Unit {
    /**
     * Returns as soon as the coroutine is started, so the caller gets neither the outcome nor any
     * exception from the completion work.
     */
    override fun invoke() {
        // Every call starts a separate coroutine in the captured scope.
        scope.launch {
            // Arguments are positional. scope sits between expectedVersionState and
            // onReconcileRepairOrder, not in constructor order. localStatusState and messageState
            // share a type, so swapping them would still compile.
            completeDeliveryAndClose(
                activeActionState,
                localStatusState,
                repair,
                i18n,
                onTransitionStatus,
                appendEvent,
                onJobClosed,
                transitionsState,
                messageState,
                expectedVersionState,
                scope,
                onReconcileRepairOrder,
                onLoadRepairVersion,
                onLoadTransitions,
                onLoadRepairItems,
                repairItemsState,
            )
        }
    }
}
