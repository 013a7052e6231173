/*
 * Sends a generated PDF straight to WhatsApp with an ACTION_SEND intent pinned to one package, so
 * no chooser is shown. A missing app is turned into an IllegalStateException.
 */
package com.belterix.feature.repair

import com.belterix.ui.i18n.BelteRixI18n

import java.io.File

class WhatsAppShareIntent(
    private val context: android.content.Context,
    private val invoice: InvoiceUi,
    private val i18n: BelteRixI18n
) : (File) -> Unit {
    override fun invoke(pdfFile: File)  {
        val uri = openPdfUri(context, pdfFile)
        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(android.content.Intent.EXTRA_STREAM, uri)
            putExtra(android.content.Intent.EXTRA_SUBJECT, friendlyInvoiceLabel(invoice, i18n))
            putExtra(android.content.Intent.EXTRA_TEXT, friendlyInvoiceLabel(invoice, i18n))
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Pinning the package makes startActivity throw ActivityNotFoundException when
            // WhatsApp is absent, instead of falling back to another app.
            setPackage("com.whatsapp")
        }
        // The caught exception is dropped, and only the error() message goes on to the caller.
        try {
            context.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            // Surfaced to the caller as a failure of the share action
            error("WhatsApp is not installed on this device")
        }
    }
}
