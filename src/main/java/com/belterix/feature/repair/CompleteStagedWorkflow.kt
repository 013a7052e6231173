/*
 * Moves a repair order to COMPLETED when invoked: it launches a coroutine in the held scope. That
 * coroutine hands every stored callback and state holder to activeWorkScreenTransition, together
 * with the target status and a note.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit so an instance can be passed wherever a plain click handler is expected.
 * It holds no state of its own beyond the constructor values.
 */
internal class CompleteStagedWorkflow(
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
        // Each call launches a separate coroutine, and invoke itself returns before the transition
        // runs.
        scope.launch {
            activeWorkScreenTransition(repair, i18n, onTransitionStatus, appendEvent, onJobClosed, localStatusState, transitionsState, messageState, expectedVersionState, scope, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItemsState, "COMPLETED", "Ready for pickup from active work")
        }
    }
}
