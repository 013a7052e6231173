package com.belterix.feature.dashboard

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** The output dialog's submit: previews the new invoice's PDF. */
internal fun DirectSaleInvoiceSubmitCoroutine(
    busy: MutableState<Boolean>,
    onGenerateInvoicePdf: suspend (String) -> File,
    invoice: DirectSaleInvoiceUi,
    onSuccess: (String) -> Unit,
    context: Context,
    localMessage: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    previewInvoiceAction(busy, onGenerateInvoicePdf, invoice, onSuccess, context, localMessage)
}
