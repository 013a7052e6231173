/*
 * Finishes a quick-service checkout through a supplied status-transition callback. Without
 * permission to finish, or without an active repair, it only reports a message and returns.
 * Otherwise it moves the repair to DELIVERED and then CLOSED, skipping whichever steps its current
 * status already covers. While those transitions run, busy stays true, and any failure leaves its
 * text in localMessage instead of calling onSuccess.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import com.belterix.feature.repair.RepairOrderUi
import java.util.Locale

suspend fun finishJob(
    canFinish: Boolean,
    activeRepair: RepairOrderUi?,
    onSuccess: (String) -> Unit,
    onDismiss: () -> Unit,
    canMarkDelivered: Boolean,
    busy: MutableState<Boolean>,
    onTransitionRepairStatus: suspend (String, String, Int, String?) -> Unit,
    localMessage: MutableState<String>,
) {
    if (!canFinish || activeRepair == null) {
        // onSuccess receives a message in both cases, but only a finishable sale with no active
        // repair is dismissed.
        onSuccess(
            if (canFinish) {
                "Direct sale completed successfully"
            } else {
                "Finish the delivery or payment steps first"
            },
        )
        if (canFinish) {
            onDismiss()
        } else {
            localMessage.value = if (canMarkDelivered) {
                "You can mark the vehicle delivered now and collect the remaining due later"
            } else {
                "Collect payment and complete the repair checkout if this vehicle has an open job"
            }
        }
        return
    }

    busy.value = true
    try {
        var nextVersion = activeRepair.version
        val status = activeRepair.status.uppercase(Locale.ROOT)
        // A repair that is already delivered skips straight to closing.
        if (status !in setOf("DELIVERED", "CLOSED", "CANCELLED")) {
            onTransitionRepairStatus(
                activeRepair.id,
                "DELIVERED",
                nextVersion,
                "Delivered from quick service checkout",
            )
            // Each transition consumes one version, so the CLOSED call uses the bumped value. For
            // example, version 4 sends DELIVERED at 4 and then CLOSED at 5.
            nextVersion += 1
        }
        if (status != "CLOSED" && status != "CANCELLED") {
            onTransitionRepairStatus(
                activeRepair.id,
                "CLOSED",
                nextVersion,
                "Closed from quick service checkout",
            )
        }
        onSuccess("Direct sale completed successfully")
        onDismiss()
    } catch (error: Throwable) {
        // Any throwable, including one from the first transition, stops the sequence before
        // onSuccess and onDismiss.
        localMessage.value = error.message ?: "Unable to finish job"
    } finally {
        busy.value = false
    }
}
