/*
 * Closes the active repair job when invoked as a click handler. With no active repair it does
 * nothing. Otherwise it launches a coroutine that requests a transition to CLOSED using the
 * repair's id and version, holds the busy flag while running, and reports the outcome through the
 * shared message state.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import com.belterix.feature.repair.RepairOrderUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloseJobAction(
    private val activeRepair: RepairOrderUi?,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val onTransitionRepairStatus: suspend (String, String, Int, String) -> Unit,
    private val onSuccess: (String) -> Unit,
    private val localMessageState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // With no active repair there is nothing to close, so the call returns before launching
        // anything or touching the busy flag.
        activeRepair ?: return
        scope.launch {
            busyState.value = true
            runCatching {
                onTransitionRepairStatus(
                    activeRepair.id,
                    "CLOSED",
                    activeRepair.version,
                    "Closed after direct sale payment"
                )
                localMessageState.value = "Job closed"
                // The message is set first so the callback receives the same text the screen
                // shows.
                onSuccess(localMessageState.value)
            }.onFailure { throwable ->
                localMessageState.value = throwable.message ?: "Unable to close job"
            }
            // This runs after both success and failure, because runCatching captures the thrown
            // exception instead of letting it escape.
            busyState.value = false
        }
    }
}
