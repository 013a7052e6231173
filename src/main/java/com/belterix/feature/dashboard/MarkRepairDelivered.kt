/*
 * Moves one repair to DELIVERED at its current version, reporting success through both
 * localMessage and onSuccess.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import com.belterix.feature.repair.RepairOrderUi

suspend fun markRepairDelivered(
    busy: MutableState<Boolean>,
    onTransitionRepairStatus: suspend (String, String, Int, String?) -> Unit,
    repair: RepairOrderUi,
    onSuccess: (String) -> Unit,
    localMessage: MutableState<String>,
) {
    busy.value = true
    try {
        // Unlike finishJob, this does not check the status first, so the transition is requested
        // whatever state the repair is in.
        onTransitionRepairStatus(repair.id, "DELIVERED", repair.version, "Delivered after direct sale payment")
        localMessage.value = "Job marked delivered"
        onSuccess(localMessage.value)
    } catch (error: Throwable) {
        localMessage.value = error.message ?: "Unable to mark delivered"
    } finally {
        busy.value = false
    }
}
