/*
 * Exports an invoice PDF by id, passes it with the invoice to sharePdf, and records the outcome in
 * the shared message state while the busy flag is raised.
 */
package com.belterix.feature.dashboard

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun printShareInvoiceAction(
    busyState: MutableState<Boolean>,
    onExportInvoicePdf: suspend (String) -> File,
    invoice: DirectSaleInvoiceUi,
    onSuccess: (String) -> Unit,
    context: Context,
    localMessageState: MutableState<String>
) {
    busyState.value = true
    runCatching {
        val file = onExportInvoicePdf(invoice.id)
        sharePdf(context, invoice, file)
        localMessageState.value = "Invoice ready to print or share"
        // If onSuccess throws, the failure branch replaces this message with that error's text or
        // the fallback.
        onSuccess(localMessageState.value)
    }.onFailure { error ->
        localMessageState.value = error.message ?: "Unable to open print/share"
    }
    busyState.value = false
}
