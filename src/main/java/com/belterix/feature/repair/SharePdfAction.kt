/*
 * A zero-argument click handler that passes the invoice, scope, PDF generator, event sink and
 * message state to launchPdf. A SharePdfIntent built from the same context, i18n and invoice is
 * passed as the onReadyFile callback.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n

import java.io.File

import kotlinx.coroutines.CoroutineScope

class SharePdfAction(
    private val context: android.content.Context,
    private val i18n: BelteRixI18n,
    private val invoice: InvoiceUi,
    private val scope: CoroutineScope,
    private val onGenerateInvoicePdf: suspend (String) -> File,
    private val appendEvent: (String) -> Unit,
    private val messageState: MutableState<String>
) : () -> Unit {
    /**
     * Each call builds a fresh SharePdfIntent and hands launchPdf the fixed success text "shared".
     */
    override fun invoke()  {
        launchPdf(
            scope = scope,
            onGenerateInvoicePdf = onGenerateInvoicePdf,
            invoice = invoice,
            appendEvent = appendEvent,
            i18n = i18n,
            messageState = messageState,
            successMessage = "shared",
            onReadyFile = SharePdfIntent(context, i18n, invoice)
        )
    }
}
