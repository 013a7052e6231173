/*
 * Bundles the state holders and suspend callbacks for one status change so it can be fired as a
 * no-argument callback. Calling the object launches a coroutine in the captured scope. That
 * coroutine calls activeWorkScreenTransition with every held value, the scope itself, and a fixed
 * target status and note.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Staged workflow action that moves the repair order to the DELIVERED status in the given scope.
class StagedWorkflowDeliver(private val scope: CoroutineScope, private val repair: RepairOrderUi, private val i18n: BelteRixI18n, private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit, private val appendEvent: (String) -> Unit, private val onJobClosed: () -> Unit, private val localStatus: MutableState<String>, private val transitions: MutableState<List<RepairTransitionUi>>, private val message: MutableState<String>, private val expectedVersion: MutableState<Int>, private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?, private val onLoadRepairVersion: suspend (String) -> Int?, private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>, private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>, private val repairItems: MutableState<List<RepairOrderItemUi>>) : () -> Unit {
    /**
     * Lets an instance serve as a () -> Unit handler; calling it equals calling launchDeliver.
     */
    override fun invoke() = launchDeliver()
    /**
     * Returns immediately while the transition runs in the new coroutine, and each call starts
     * another one. The status and note are literals here, so changing them means editing this
     * line.
     */
    fun launchDeliver() { scope.launch { activeWorkScreenTransition(repair, i18n, onTransitionStatus, appendEvent, onJobClosed, localStatus, transitions, message, expectedVersion, scope, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItems, "DELIVERED", "Delivered from active work") } }
}
