/*
 * Returns a click handler that launches printShareInvoiceAction in the given scope on every call,
 * reusing the captured state holders and callbacks, so the caller never waits for the export
 * itself.
 */
package com.belterix.feature.dashboard

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun printShareInvoiceLauncher(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    onExportInvoicePdf: suspend (String) -> File,
    invoice: DirectSaleInvoiceUi,
    onSuccess: (String) -> Unit,
    context: Context,
    localMessageState: MutableState<String>
): () -> Unit = {
    scope.launch {
        printShareInvoiceAction(busyState, onExportInvoicePdf, invoice, onSuccess, context, localMessageState)
    }
}
