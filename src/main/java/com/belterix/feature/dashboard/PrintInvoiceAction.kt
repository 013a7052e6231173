/*
 * Runs the print callback for one invoice and writes a done text to actionMessage, or on failure
 * the exception's message or a localized fallback.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import com.belterix.feature.repair.InvoiceUi
import com.belterix.ui.i18n.BelteRixI18n

private suspend fun printInvoiceAction(
    invoice: InvoiceUi,
    i18n: BelteRixI18n,
    actionMessage: MutableState<String>,
    onPrintInvoice: suspend (String) -> Unit
) {
    runCatching { onPrintInvoice(invoice.id) }
        .onSuccess { actionMessage.value = i18n.t("billing.doneExported") }
        .onFailure { actionMessage.value = it.message ?: i18n.t("billing.printFailed") }
}
