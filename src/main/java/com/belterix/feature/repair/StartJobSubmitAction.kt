/*
 * Starts a repair order for the vehicle from the typed issue text, blocking double submits and
 * reporting the outcome through a shared message state. A missing vehicle id is reported at once;
 * otherwise the create call runs in the given scope.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartJobSubmitAction(
    private val vehicleId: String?,
    private val i18n: BelteRixI18n,
    private val scope: CoroutineScope,
    private val actionMessage: MutableState<String?>,
    private val submitting: MutableState<Boolean>,
    private val onCreateRepairOrder: suspend (String, String) -> Unit,
    private val startJobIssue: MutableState<String>,
    private val showStartJobSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (vehicleId.isNullOrBlank()) {
            actionMessage.value = i18n.t("vehicle.notFound")
            return
        }
        // Taps while a request is in flight are ignored, and the flag is set before launching so a
        // quick second tap is caught.
        if (submitting.value) return
        submitting.value = true
        scope.launch {
            val issue = startJobIssue.value.trim()
            // A blank issue only clears the flag and shows no message.
            if (issue.isBlank()) {
                submitting.value = false
                return@launch
            }
            // On failure the sheet stays open and shows the thrown message or a fallback.
            val message = try {
                onCreateRepairOrder(vehicleId, issue)
                showStartJobSheet.value = false
                i18n.t("vehicle.jobStarted")
            } catch (error: Throwable) {
                error.message ?: i18n.t("vehicle.unableStartJob")
            } finally {
                submitting.value = false
            }
            actionMessage.value = message
        }
    }
}
