/*
 * Click handler that launches markRepairDelivered in the given scope for the captured repair,
 * exposed as a plain () -> Unit.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import com.belterix.feature.repair.RepairOrderUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MarkDeliveredClick(
    private val activeRepair: RepairOrderUi?,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val onTransitionRepairStatus: suspend (String, String, Int, String?) -> Unit,
    private val onSuccess: (String) -> Unit,
    private val localMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // With no active repair, the click does nothing: it starts no coroutine, leaves busy
        // unchanged and sets no message.
        val repair = activeRepair ?: return
        scope.launch {
            markRepairDelivered(
                busy,
                onTransitionRepairStatus,
                repair,
                onSuccess,
                localMessage,
            )
        }
    }
}
