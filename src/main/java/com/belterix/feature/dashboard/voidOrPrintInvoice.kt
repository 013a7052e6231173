/*
 * With void permission it voids the invoice; without it, it prints the invoice by id. Each branch
 * wraps its call in runCatching and writes either the localized success text or the exception
 * message into the shared actionMessage, so callers read one status string whichever path ran.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

import com.belterix.feature.repair.InvoiceUi
import com.belterix.ui.i18n.BelteRixI18n

internal suspend fun voidOrPrintInvoice(canVoidInvoice: Boolean, scope: ColumnScope, onVoidInvoice: suspend (String, Int, String) -> Unit, invoice: InvoiceUi, i18n: BelteRixI18n, actionMessage: MutableState<String>, onPrintInvoice: suspend (String) -> Unit) {
    if (canVoidInvoice) {
        runCatching {
            // The reason is the fixed literal "Customer return", not a localized string or a value
            // chosen by the user.
            onVoidInvoice(invoice.id, invoice.version, "Customer return")
        }.onSuccess {
            actionMessage.value = i18n.t("billing.doneVoidQueued")
        }.onFailure {
            actionMessage.value = it.message ?: i18n.t("billing.voidFailed")
        }
    } else {
        // Without void permission the action prints the invoice instead.
        runCatching {
            onPrintInvoice(invoice.id)
        }.onSuccess {
            // A successful print reports the billing.doneExported text.
            actionMessage.value = i18n.t("billing.doneExported")
        }.onFailure {
            actionMessage.value = it.message ?: i18n.t("billing.printFailed")
        }
    }
}
