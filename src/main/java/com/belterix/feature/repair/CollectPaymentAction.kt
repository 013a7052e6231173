/*
 * Wraps collectPayment as a no-argument callback, binding the invoice, text source, message state
 * and payment sheet flag when built, and forwards them unchanged on each call.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n

internal class CollectPaymentAction(
    private val invoice: InvoiceUi?,
    private val i18n: BelteRixI18n,
    private val message: MutableState<String>,
    private val showCollectPaymentSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        collectPayment(invoice, i18n, message, showCollectPaymentSheet)
    }
}
