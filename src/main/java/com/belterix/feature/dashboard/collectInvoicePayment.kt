/*
 * Submits a payment of due for the invoice, passing its id, its version and null as the last
 * argument. On success it writes the localized queued text into actionMessage. On failure it
 * writes the exception's message, or the localized failure text when that message is null.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

import com.belterix.feature.repair.InvoiceUi
import com.belterix.ui.i18n.BelteRixI18n

internal suspend fun collectInvoicePayment(scope: ColumnScope, onCollectPayment: suspend (String, Double, Int, String?) -> Unit, invoice: InvoiceUi, due: Double, i18n: BelteRixI18n, actionMessage: MutableState<String>) {
    runCatching {
        onCollectPayment(invoice.id, due, invoice.version, null)
    }.onSuccess {
        actionMessage.value = i18n.t("billing.donePaymentQueued")
    }.onFailure {
        actionMessage.value = it.message ?: i18n.t("billing.paymentFailed")
    }
}
