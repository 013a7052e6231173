/*
 * A callback that takes a generated PDF file, gets a URI for it through openPdfUri and offers it
 * through an ACTION_SEND share in the system chooser. The invoice label is used as both subject
 * and text.
 */
package com.belterix.feature.repair

import com.belterix.ui.i18n.BelteRixI18n

import java.io.File

class SharePdfIntent(
    private val context: android.content.Context,
    private val i18n: BelteRixI18n,
    private val invoice: InvoiceUi
) : (File) -> Unit {
    override fun invoke(pdfFile: File)  {
        val uri = openPdfUri(context, pdfFile)
        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(android.content.Intent.EXTRA_STREAM, uri)
            putExtra(android.content.Intent.EXTRA_SUBJECT, friendlyInvoiceLabel(invoice, i18n))
            putExtra(android.content.Intent.EXTRA_TEXT, friendlyInvoiceLabel(invoice, i18n))
            // Lets the app the user picks read the URI; without this flag the receiver may be
            // unable to open the file.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Wrapping the intent in createChooser shows the picker on every share instead of going
        // straight to a remembered default app.
        context.startActivity(android.content.Intent.createChooser(intent, i18n.t("activeWork.printSharePdf")))
    }
}
