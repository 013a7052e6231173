/*
 * Opens a generated invoice PDF in a viewer the user picks. invoke() first checks that an invoice
 * is present and that no action is busy. It then marks "preview-invoice" as the active action and,
 * in a coroutine, builds the PDF from printableInvoice's id and launches a chooser. Any failure is
 * written to messageState, and the marker is always cleared at the end.
 */
package com.belterix.feature.repair

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.belterix.ui.i18n.BelteRixI18n
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PreviewInvoiceAction(
  private val invoice: InvoiceUi?,
  private val actionBusy: Boolean,
  private val i18n: BelteRixI18n,
  private val scope: CoroutineScope,
  private val messageState: MutableState<String>,
  private val activeActionState: MutableState<String?>,
  private val printableInvoice: InvoiceUi?,
  private val onGenerateInvoicePdf: suspend (String) -> File,
  private val context: Context,
) : () -> Unit {
  override fun invoke() {
    // A missing invoice and a busy action show the same not-ready message, so a repeated tap
    // starts nothing.
    if (invoice == null || actionBusy) {
      messageState.value = i18n.t("activeWork.invoiceNotReady")
      return
    }
    activeActionState.value = "preview-invoice"
    scope.launch {
      try {
        printableInvoice?.let { invoiceForAction ->
          runCatching {
            // runCatching covers PDF generation, URI building and startActivity alike.
            val file = onGenerateInvoicePdf(invoiceForAction.id)
            // Share the generated PDF through the app's FileProvider
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
              setDataAndType(uri, "application/pdf")
              // Without this read grant, the chosen viewer could not open the content URI.
              addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(
              Intent.createChooser(
                intent,
                i18n.t("activeWork.previewInvoicePdf"),
              ),
            )
          }.onFailure {
            messageState.value = it.message ?: i18n.t("activeWork.unablePreviewInvoice")
          }
        }
      } finally {
        // Clearing the marker in finally also covers failure, cancellation and a null
        // printableInvoice, which skips the work.
        activeActionState.value = null
      }
    }
  }
}
