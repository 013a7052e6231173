/*
 * Sends a generated invoice PDF directly to the WhatsApp app, following the same flow as the
 * preview action. It checks the invoice and actionBusy, then marks "send-whatsapp" as the active
 * action. In a coroutine it builds the PDF for printableInvoice's id and shares it through a
 * FileProvider URI. It reports failures in messageState and clears the marker in finally.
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

internal class SendWhatsAppInvoiceAction(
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
    if (invoice == null || actionBusy) {
      messageState.value = i18n.t("activeWork.invoiceNotReady")
      return
    }
    activeActionState.value = "send-whatsapp"
    scope.launch {
      try {
        printableInvoice?.let { invoiceForAction ->
          runCatching {
            val file = onGenerateInvoicePdf(invoiceForAction.id)
            // Share the generated PDF through the app's FileProvider
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            // ACTION_SEND with EXTRA_STREAM attaches the file instead of opening it. The subject
            // and the text both carry the friendlyInvoiceLabel result.
            val intent = Intent(Intent.ACTION_SEND).apply {
              type = "application/pdf"
              putExtra(Intent.EXTRA_STREAM, uri)
              putExtra(Intent.EXTRA_SUBJECT, friendlyInvoiceLabel(invoiceForAction, i18n))
              putExtra(Intent.EXTRA_TEXT, friendlyInvoiceLabel(invoiceForAction, i18n))
              addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
              // Targeting one package skips any chooser. If that app is missing, startActivity
              // throws, and the failure reaches messageState below.
              setPackage("com.whatsapp")
            }
            context.startActivity(intent)
          }.onFailure {
            // The exception's own message is preferred, and the localized text is only a fallback.
            messageState.value = it.message ?: i18n.t("activeWork.unableWhatsappPdf")
          }
        }
      } finally {
        activeActionState.value = null
      }
    }
  }
}
