/*
 * Wraps finishJob as a no-argument click handler so it can be passed wherever a () -> Unit is
 * expected. All arguments are captured when the handler is constructed, so it keeps using those
 * values until a new instance is built.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import com.belterix.feature.repair.RepairOrderUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FinishJobClick(
    private val scope: CoroutineScope,
    private val canFinish: Boolean,
    private val activeRepair: RepairOrderUi?,
    private val onSuccess: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val canMarkDelivered: Boolean,
    private val busy: MutableState<Boolean>,
    private val onTransitionRepairStatus: suspend (String, String, Int, String?) -> Unit,
    private val localMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Each click launches an independent coroutine in scope, so cancelling scope also cancels
        // a finish that is in flight.
        scope.launch {
            finishJob(
                canFinish,
                activeRepair,
                onSuccess,
                onDismiss,
                canMarkDelivered,
                busy,
                onTransitionRepairStatus,
                localMessage,
            )
        }
    }
}
