/*
 * Bundles the state holders and suspend callbacks needed to finish a delivery so the step can be
 * fired as a plain no-argument callback. Calling the object launches a coroutine in the captured
 * scope. That coroutine hands every held value, plus the scope itself, to
 * completeDeliveryAndClose.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Staged workflow action that completes delivery and closes the job in the given scope.
class StagedWorkflowCompleteDelivery(private val scope: CoroutineScope, private val activeAction: MutableState<String?>, private val localStatus: MutableState<String>, private val repair: RepairOrderUi, private val i18n: BelteRixI18n, private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit, private val appendEvent: (String) -> Unit, private val onJobClosed: () -> Unit, private val transitions: MutableState<List<RepairTransitionUi>>, private val message: MutableState<String>, private val expectedVersion: MutableState<Int>, private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?, private val onLoadRepairVersion: suspend (String) -> Int?, private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>, private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>, private val repairItems: MutableState<List<RepairOrderItemUi>>) : () -> Unit {
    /**
     * Implementing the function type lets an instance serve wherever a () -> Unit handler is
     * expected; calling it equals calling launchCompleteDelivery.
     */
    override fun invoke() = launchCompleteDelivery()
    /**
     * Returns at once while the suspend work runs in the coroutine; each call starts a separate
     * one that is tied to the given scope.
     */
    fun launchCompleteDelivery() { scope.launch { completeDeliveryAndClose(activeAction, localStatus, repair, i18n, onTransitionStatus, appendEvent, onJobClosed, transitions, message, expectedVersion, scope, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItems) } }
}
