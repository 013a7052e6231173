/*
 * Chooses an invoice for due collection by storing its id and prefilling the payment amount with
 * its due amount, written as two-decimal text.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

import java.util.Locale

internal class SelectDueInvoiceAction(
    private val invoice: InvoiceUi,
    private val selectedDueInvoiceId: MutableState<String?>,
    private val duePaymentAmount: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedDueInvoiceId.value = invoice.id
        // Locale.US keeps a period as the decimal separator, so a due of 12.5 becomes "12.50".
        duePaymentAmount.value = String.format(Locale.US, "%.2f", dueAmount(invoice))
    }
}
