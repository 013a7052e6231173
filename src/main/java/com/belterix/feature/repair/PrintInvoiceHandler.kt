/*
 * Starts an invoice print in the given coroutine scope and reports the result through a shared
 * message state.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrintInvoiceHandler(
    private val scope: CoroutineScope,
    private val onPrintInvoice: suspend (String) -> Unit,
    private val i18n: BelteRixI18n,
    private val actionMessage: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(invoiceId: String) {
        scope.launch {
            // Any Throwable from onPrintInvoice is caught here. If the exception has no message,
            // the localized "unable to output" text is shown instead.
            runCatching { onPrintInvoice(invoiceId) }
                .onSuccess { actionMessage.value = i18n.t("activeWork.invoicePreviewOpened") }
                .onFailure { actionMessage.value = it.message ?: i18n.t("activeWork.unableInvoiceOutput") }
        }
    }
}
