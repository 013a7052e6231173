/*
 * Packages the complete-and-invoice step of the active work screen as a click handler. At
 * construction it captures the repair, the translation source, the coroutine scope, the screen's
 * state holders and the suspend callbacks. Each time it is invoked, it passes all of them in a
 * fixed order to completeWorkAndGenerateInvoice.
 */
package com.belterix.feature.repair

import com.belterix.ui.i18n.BelteRixI18n

/**
 * Implementing () -> Unit lets an instance stand in for any no-argument callback. actionBusy is a
 * plain Boolean, so its value is fixed when the instance is built. The MutableState fields are
 * shared holders, so reads and writes through them reach the screen's state.
 */
internal class ActiveWorkScreenCompleteAndInvoiceAction(
    private val actionBusy: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val localInvoiceQueued: androidx.compose.runtime.MutableState<Boolean>,
    private val activeAction: androidx.compose.runtime.MutableState<String?>,
    private val repair: RepairOrderUi,
    private val i18n: BelteRixI18n,
    private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    private val appendEvent: (String) -> Unit,
    private val onJobClosed: () -> Unit,
    private val localStatus: androidx.compose.runtime.MutableState<String>,
    private val transitions: androidx.compose.runtime.MutableState<List<RepairTransitionUi>>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val expectedVersion: androidx.compose.runtime.MutableState<Int>,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val repairItems: androidx.compose.runtime.MutableState<List<RepairOrderItemUi>>,
    private val onCreateInvoice: suspend (String) -> Unit,
    private val timeline: androidx.compose.runtime.snapshots.SnapshotStateList<TimelineEvent>,
) : () -> Unit {
    override fun invoke() {
        // No coroutine is launched here, so any call to the suspend callbacks must run in a
        // coroutine that completeWorkAndGenerateInvoice starts, for example through scope.
        completeWorkAndGenerateInvoice(
            actionBusy,
            scope,
            localInvoiceQueued,
            activeAction,
            repair,
            i18n,
            onTransitionStatus,
            appendEvent,
            onJobClosed,
            localStatus,
            transitions,
            message,
            expectedVersion,
            onReconcileRepairOrder,
            onLoadRepairVersion,
            onLoadTransitions,
            onLoadRepairItems,
            repairItems,
            onCreateInvoice,
            timeline,
        )
    }
}
