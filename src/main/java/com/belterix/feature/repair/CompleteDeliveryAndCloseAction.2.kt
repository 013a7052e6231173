package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps completeDeliveryAndClose as a suspend block. The nullable loaders are passed through as
 * they are, so null handling rests with completeDeliveryAndClose.
 */
class CompleteDeliveryAndCloseAction(
    private val activeActionState: MutableState<String>,
    private val localStatusState: MutableState<String>,
    private val repair: RepairOrderUi,
    private val i18n: BelteRixI18n,
    private val onTransitionStatus: suspend (orderId: String, status: String, expectedVersion: Int, note: String) -> Unit,
    private val appendEvent: (String) -> Unit,
    private val onJobClosed: () -> Unit,
    private val transitionsState: MutableState<List<RepairTransitionUi>>,
    private val messageState: MutableState<String>,
    private val expectedVersionState: MutableState<Int>,
    private val scope: CoroutineScope,
    private val onReconcileRepairOrder: (suspend (orderId: String) -> RepairOrderUi)?,
    private val onLoadRepairVersion: (suspend (orderId: String) -> Int)?,
    private val onLoadTransitions: (suspend (orderId: String) -> List<RepairTransitionUi>)?,
    private val onLoadRepairItems: (suspend (orderId: String) -> List<RepairOrderItemUi>)?,
    private val repairItemsState: MutableState<List<RepairOrderItemUi>>
) : suspend CoroutineScope.() -> Unit {
    /**
     * The receiver scope p1 is ignored. The constructor's scope is passed instead, so anything
     * started on a scope uses that one.
     */
    override suspend fun invoke(p1: CoroutineScope)  {
        completeDeliveryAndClose(activeActionState, localStatusState, repair, i18n, onTransitionStatus, appendEvent, onJobClosed, transitionsState, messageState, expectedVersionState, scope, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItemsState)
    }
}
