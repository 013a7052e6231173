/*
 * Wraps invoice generation on the active work screen as a click handler. At construction it
 * captures the repair, the translation source, the scope, the screen state holders, and the loader
 * and invoice callbacks. Each invoke forwards them unchanged to generateInvoice, which does the
 * work.
 */
package com.belterix.feature.repair

import com.belterix.ui.i18n.BelteRixI18n

/**
 * Unlike the complete-and-invoice action, this class captures no busy flag and no transition or
 * job-closed callbacks.
 */
internal class ActiveWorkScreenGenerateInvoiceAction(
    private val repair: RepairOrderUi,
    private val i18n: BelteRixI18n,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val activeAction: androidx.compose.runtime.MutableState<String?>,
    private val localInvoiceQueued: androidx.compose.runtime.MutableState<Boolean>,
    private val localStatus: androidx.compose.runtime.MutableState<String>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val onCreateInvoice: suspend (String) -> Unit,
    private val timeline: androidx.compose.runtime.snapshots.SnapshotStateList<TimelineEvent>,
    private val appendEvent: (String) -> Unit,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val expectedVersion: androidx.compose.runtime.MutableState<Int>,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val transitions: androidx.compose.runtime.MutableState<List<RepairTransitionUi>>,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val repairItems: androidx.compose.runtime.MutableState<List<RepairOrderItemUi>>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional and must match generateInvoice's parameter order. localStatus
        // and message are both MutableState<String>, so swapping them still compiles but hands
        // each holder to the wrong parameter.
        generateInvoice(
            repair,
            i18n,
            scope,
            activeAction,
            localInvoiceQueued,
            localStatus,
            message,
            onCreateInvoice,
            timeline,
            appendEvent,
            onReconcileRepairOrder,
            expectedVersion,
            onLoadRepairVersion,
            onLoadTransitions,
            transitions,
            onLoadRepairItems,
            repairItems,
        )
    }
}
