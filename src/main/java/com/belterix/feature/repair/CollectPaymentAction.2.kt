package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n

/**
 * Binds the invoice and screen state so that collectPayment fits where a plain () -> Unit click
 * handler is expected.
 */
internal class CollectPaymentAction(
  private val invoice: InvoiceUi,
  private val i18n: BelteRixI18n,
  private val message: MutableState<String>,
  private val showCollectPaymentSheet: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    collectPayment(invoice, i18n, message, showCollectPaymentSheet)
  }
}
