/*
 * With no invoice, this sets the not-ready message. Otherwise it only opens the print options
 * sheet, with no busy check and no coroutine.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n

internal class PrintInvoiceAction(
  private val invoice: InvoiceUi?,
  private val i18n: BelteRixI18n,
  private val messageState: MutableState<String>,
  private val showPrintOptionsSheetState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    if (invoice == null) {
      messageState.value = i18n.t("activeWork.invoiceNotReady")
      return
    }
    showPrintOptionsSheetState.value = true
  }
}
