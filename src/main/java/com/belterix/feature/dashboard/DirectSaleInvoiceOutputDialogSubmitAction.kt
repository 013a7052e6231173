/*
 * Works as a no-argument callback that bundles the dialog's state holders, the suspend PDF
 * generator and the invoice into a DirectSaleInvoiceSubmitCoroutine and launches it in scope. busy
 * and localMessage are shared holders, so the coroutine's writes reach the dialog.
 */
package com.belterix.feature.dashboard

import java.io.File
import kotlinx.coroutines.launch

// Starts invoice PDF generation in the dialog's coroutine scope.
internal class DirectSaleInvoiceOutputDialogSubmitAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val onGenerateInvoicePdf: suspend (String) -> File,
    private val invoice: DirectSaleInvoiceUi,
    private val onSuccess: (String) -> Unit,
    private val context: android.content.Context,
    private val localMessage: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Each call launches a separate coroutine, and that coroutine lives only as long as scope.
        scope.launch(block = DirectSaleInvoiceSubmitCoroutine(
            busy = busy,
            onGenerateInvoicePdf = onGenerateInvoicePdf,
            invoice = invoice,
            onSuccess = onSuccess,
            context = context,
            localMessage = localMessage
        ))
    }
}
