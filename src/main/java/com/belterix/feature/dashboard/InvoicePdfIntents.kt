package com.belterix.feature.dashboard

import android.content.Context
import com.belterix.core.pdf.InvoicePdfGenerator
import java.io.File

/** Opens the invoice PDF in a viewer, through the generator's FileProvider and view intent. */
internal fun openPdf(context: Context, file: File) = InvoicePdfGenerator().preview(context, file)

/** Hands the invoice PDF to the share sheet (print or share). */
internal fun sharePdf(context: Context, invoice: DirectSaleInvoiceUi, file: File) =
    InvoicePdfGenerator().share(context, file, invoice.invoiceNumber ?: invoice.id)

/** Sends the invoice PDF straight to WhatsApp. */
internal fun sendWhatsApp(context: Context, invoice: DirectSaleInvoiceUi, file: File) =
    InvoicePdfGenerator().share(context, file, invoice.invoiceNumber ?: invoice.id, "com.whatsapp")
