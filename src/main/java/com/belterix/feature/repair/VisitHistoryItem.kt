/*
 * Renders the visit history card as a lazy-list item with invoice output always enabled. Each
 * print request is routed through PrintInvoiceHandler.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope

internal class VisitHistoryItem(
    private val historyEntries: List<VehicleHistoryEntryUi>,
    private val scope: CoroutineScope,
    private val onPrintInvoice: suspend (String) -> Unit,
    private val i18n: BelteRixI18n,
    private val actionMessage: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        VisitHistoryCard(
            title = "VISIT HISTORY & INVOICES",
            historyEntries = historyEntries.take(6),
            canOutputInvoice = true,
            onPrintInvoice = PrintInvoiceHandler(scope, onPrintInvoice, i18n, actionMessage),
        )
    }
}
