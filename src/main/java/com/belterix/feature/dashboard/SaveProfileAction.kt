/*
 * Click handler that saves the business profile in a coroutine. It reads the eight form field
 * states, passes them in a fixed order to onSave, and reports the outcome through the shared
 * saving, message and currentProfile states. The field states are the ones the change callbacks
 * write, so each save sends the latest edits.
 */
package com.belterix.feature.dashboard

import kotlinx.coroutines.launch

internal class SaveProfileAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
    private val message: androidx.compose.runtime.MutableState<String?>,
    private val onSave: suspend (String, String, String, String, String, String, String, String) -> GarageProfileUi,
    private val name: androidx.compose.runtime.MutableState<String>,
    private val legalName: androidx.compose.runtime.MutableState<String>,
    private val address: androidx.compose.runtime.MutableState<String>,
    private val phone: androidx.compose.runtime.MutableState<String>,
    private val secondaryPhone: androidx.compose.runtime.MutableState<String>,
    private val logoUrl: androidx.compose.runtime.MutableState<String>,
    private val taxId: androidx.compose.runtime.MutableState<String>,
    private val invoiceNote: androidx.compose.runtime.MutableState<String>,
    private val i18n: com.belterix.ui.i18n.BelteRixI18n,
    private val currentProfile: androidx.compose.runtime.MutableState<GarageProfileUi?>,
) : () -> Unit {
    /**
     * Each call starts its own coroutine in scope, so two quick calls run two saves.
     */
    override fun invoke() {
        scope.launch {
            // Clears any earlier result message so a stale one is not shown while this save runs.
            saving.value = true
            message.value = null
            // Field values are read when the coroutine runs, not when the click happens.
            // runCatching turns any thrown exception into the failure branch rather than ending
            // the coroutine early.
            runCatching {
                onSave(
                    name.value,
                    legalName.value,
                    address.value,
                    phone.value,
                    secondaryPhone.value,
                    logoUrl.value,
                    taxId.value,
                    invoiceNote.value,
                )
            }
                .onSuccess {
                    // Only a successful save replaces the current profile. On failure the
                    // exception's message is shown, or the localized fallback when that message is
                    // null.
                    currentProfile.value = it
                    message.value = i18n.t("businessProfile.saved")
                }
                .onFailure { message.value = it.message ?: i18n.t("businessProfile.saveFailed") }
            // Runs after either branch, so the flag resets whether the save succeeded or failed.
            saving.value = false
        }
    }
}
