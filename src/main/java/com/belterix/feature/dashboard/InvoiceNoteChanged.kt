/*
 * Callback that copies each new invoice note value into its shared Compose state, unchanged.
 */
package com.belterix.feature.dashboard

internal class InvoiceNoteChanged(
    private val invoiceNote: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        invoiceNote.value = value
    }
}
