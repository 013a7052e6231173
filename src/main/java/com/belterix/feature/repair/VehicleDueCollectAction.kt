/*
 * Opens the collect-due sheet with the first due invoice preselected.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

internal class VehicleDueCollectAction(
    private val dueInvoices: List<InvoiceUi>,
    private val selectedDueInvoiceId: MutableState<String?>,
    private val showCollectDueSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // If the list is empty, the selection becomes null but the sheet is still shown.
        val firstDue = dueInvoices.firstOrNull()
        selectedDueInvoiceId.value = firstDue?.id
        showCollectDueSheet.value = true
    }
}
