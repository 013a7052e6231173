/*
 * Packages the invoice creation call as a no-argument callback so it can be passed where a plain
 * click handler is expected. The constructor captures the job, a coroutine scope, the suspend
 * loaders and several shared states, and each call hands all seventeen, in declaration order, to
 * generateInvoice.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.belterix.ui.i18n.BelteRixI18n

import kotlinx.coroutines.CoroutineScope

internal class CreateInvoiceAction(
    private val repair: RepairOrderUi,
    private val i18n: BelteRixI18n,
    private val scope: CoroutineScope,
    private val activeAction: MutableState<String?>,
    private val localInvoiceQueued: MutableState<Boolean>,
    private val localStatus: MutableState<String>,
    private val message: MutableState<String>,
    private val onCreateInvoice: suspend (String) -> Unit,
    private val timeline: SnapshotStateList<TimelineEvent>,
    private val appendEvent: (String) -> Unit,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val expectedVersion: MutableState<Int>,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val transitions: MutableState<List<RepairTransitionUi>>,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val repairItems: MutableState<List<RepairOrderItemUi>>,
) : () -> Unit {
    /**
     * Nothing is evaluated here beyond forwarding. The states are shared references, so
     * generateInvoice reads and writes their values at call time, not the values seen when this
     * object was built.
     */
    override fun invoke() {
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
