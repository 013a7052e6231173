/*
 * On each call, clears any status message, then sets the flag that opens the reset dialog.
 */
package com.belterix.feature.auth

import androidx.compose.runtime.MutableState

internal class ShowResetDialogAction(
    private val statusMessageState: MutableState<String?>,
    private val showResetDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        statusMessageState.value = null
        showResetDialogState.value = true
    }
}
