/*
 * Generates an invoice PDF by id, hands it with the invoice to sendWhatsApp, then stores a success
 * or error message, clearing the busy flag afterwards in both cases.
 */
package com.belterix.feature.dashboard

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun whatsAppInvoiceAction(
    busyState: MutableState<Boolean>,
    onGenerateInvoicePdf: suspend (String) -> File,
    invoice: DirectSaleInvoiceUi,
    onSuccess: (String) -> Unit,
    context: Context,
    localMessageState: MutableState<String>
) {
    // Raised before generation so UI reading this flag can show a working state during the slow
    // steps.
    busyState.value = true
    runCatching {
        val file = onGenerateInvoicePdf(invoice.id)
        sendWhatsApp(context, invoice, file)
        localMessageState.value = "Invoice sent to WhatsApp"
        onSuccess(localMessageState.value)
    }.onFailure { error ->
        localMessageState.value = error.message ?: "Unable to send WhatsApp PDF"
    }
    busyState.value = false
}
