/*
 * Runs the same launchPdf flow as SharePdfAction, but hands the ready file to WhatsAppShareIntent
 * and passes the success text "shared to WhatsApp".
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * The constructor order here is context, invoice, i18n, unlike SharePdfAction's context, i18n,
 * invoice.
 */
class WhatsAppShareAction(
    private val context: android.content.Context,
    private val invoice: InvoiceUi,
    private val i18n: BelteRixI18n,
    private val scope: CoroutineScope,
    private val onGenerateInvoicePdf: suspend (String) -> File,
    private val appendEvent: (String) -> Unit,
    private val messageState: MutableState<String>
) : () -> Unit {
    override fun invoke()  {
        launchPdf(
            scope = scope,
            onGenerateInvoicePdf = onGenerateInvoicePdf,
            invoice = invoice,
            appendEvent = appendEvent,
            i18n = i18n,
            messageState = messageState,
            successMessage = "shared to WhatsApp",
            onReadyFile = WhatsAppShareIntent(context, invoice, i18n)
        )
    }
}
