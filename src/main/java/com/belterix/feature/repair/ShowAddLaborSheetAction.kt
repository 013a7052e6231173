/*
 * Invoking sets the shared add-labor sheet flag to true; nothing here resets it.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

internal class ShowAddLaborSheetAction(
    private val showAddLaborSheetState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAddLaborSheetState.value = true
    }
}
