/*
 * Wraps the job-completion step of the active work screen as a click handler. Invoking it starts a
 * coroutine in the given scope and runs completeJob there with the captured repair, translation
 * source, state holders and suspend callbacks. The click handler returns at once while that
 * coroutine keeps running in the scope.
 */
package com.belterix.feature.repair

import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.launch

/**
 * Unlike the complete-and-invoice action, this class captures no busy flag, localInvoiceQueued,
 * onCreateInvoice or timeline.
 */
internal class ActiveWorkScreenCompleteJobAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val activeAction: androidx.compose.runtime.MutableState<String?>,
    private val localStatus: androidx.compose.runtime.MutableState<String>,
    private val repair: RepairOrderUi,
    private val i18n: BelteRixI18n,
    private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    private val appendEvent: (String) -> Unit,
    private val onJobClosed: () -> Unit,
    private val transitions: androidx.compose.runtime.MutableState<List<RepairTransitionUi>>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val expectedVersion: androidx.compose.runtime.MutableState<Int>,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val repairItems: androidx.compose.runtime.MutableState<List<RepairOrderItemUi>>,
) : () -> Unit {
    override fun invoke() {
        // Each invoke launches a new coroutine, and cancelling scope cancels it. Because scope is
        // also passed in, completeJob can start more coroutines in the same scope.
        scope.launch {
            completeJob(
                activeAction,
                localStatus,
                repair,
                i18n,
                onTransitionStatus,
                appendEvent,
                onJobClosed,
                transitions,
                message,
                expectedVersion,
                scope,
                onReconcileRepairOrder,
                onLoadRepairVersion,
                onLoadTransitions,
                onLoadRepairItems,
                repairItems,
            )
        }
    }
}
