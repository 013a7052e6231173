/*
 * Generates an invoice PDF by id, passes it to openPdf, and records the outcome in the shared
 * message state, keeping the busy flag raised for the whole run.
 */
package com.belterix.feature.dashboard

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun previewInvoiceAction(
    busyState: MutableState<Boolean>,
    onGenerateInvoicePdf: suspend (String) -> File,
    invoice: DirectSaleInvoiceUi,
    onSuccess: (String) -> Unit,
    context: Context,
    localMessageState: MutableState<String>
) {
    busyState.value = true
    runCatching {
        val file = onGenerateInvoicePdf(invoice.id)
        openPdf(context, file)
        localMessageState.value = "Invoice preview opened"
        onSuccess(localMessageState.value)
    }.onFailure { error ->
        localMessageState.value = error.message ?: "Unable to preview invoice"
    }
    // Reached after both success and a caught failure, so the flag is cleared either way.
    busyState.value = false
}
