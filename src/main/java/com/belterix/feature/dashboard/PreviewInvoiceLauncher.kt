/*
 * Builds a no-argument click handler; each call launches previewInvoiceAction in the given scope
 * with the captured arguments, so the handler returns at once while the work runs as a coroutine.
 */
package com.belterix.feature.dashboard

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun previewInvoiceLauncher(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    onGenerateInvoicePdf: suspend (String) -> File,
    invoice: DirectSaleInvoiceUi,
    onSuccess: (String) -> Unit,
    context: Context,
    localMessageState: MutableState<String>
): () -> Unit = {
    scope.launch {
        previewInvoiceAction(busyState, onGenerateInvoicePdf, invoice, onSuccess, context, localMessageState)
    }
}
