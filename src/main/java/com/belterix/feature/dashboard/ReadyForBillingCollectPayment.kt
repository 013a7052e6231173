/*
 * Runs the collect-payment callback for one invoice, paying the given due amount, and writes the
 * outcome into the shared message state.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import com.belterix.feature.repair.InvoiceUi
import com.belterix.ui.i18n.BelteRixI18n

class ReadyForBillingCollectPayment(
    private val onCollectPayment: suspend (String, Double, Int, String?) -> Unit,
    private val invoice: InvoiceUi,
    private val due: Double,
    private val i18n: BelteRixI18n,
    private val actionMessage: MutableState<String>,
) {
    suspend operator fun invoke() {
        // On success it shows the queued text; on an error it shows the error's own message, or
        // the localized text when that message is null.
        runCatching { onCollectPayment(invoice.id, due, invoice.version, null) }
            .onSuccess { actionMessage.value = i18n.t("billing.donePaymentQueued") }
            .onFailure { actionMessage.value = it.message ?: i18n.t("billing.paymentFailed") }
    }
}
