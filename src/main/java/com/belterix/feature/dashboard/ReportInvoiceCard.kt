/*
 * Draws the invoice at a given lazy-list index inside a full-width card with 16dp rounded corners
 * and the scheme's surface colour. It then passes that invoice to ReportInvoiceCardContent, which
 * draws the card's body, along with the shared coroutine scope, PDF opener, context and error
 * state. Every card built from one instance receives the same invoiceOpenError state object.
 */
package com.belterix.feature.dashboard

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belterix.ui.i18n.BelteRixI18n

import kotlinx.coroutines.CoroutineScope
import java.io.File

/** Renders one invoice of the report list as a full-width rounded card. */
internal class ReportInvoiceCard(
    private val items: List<ReportInvoiceUi>,
    private val scheme: ColorScheme,
    private val i18n: BelteRixI18n,
    private val scope: CoroutineScope,
    private val onOpenInvoicePdf: suspend (String) -> File,
    private val context: Context,
    private val invoiceOpenError: MutableState<String?>,
) {
    /**
     * Declared as an extension on LazyItemScope so that a list's item lambda can call it with the
     * row index.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index must be below items.size, otherwise this lookup throws.
        val ui = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = scheme.surface),
        ) {
            // A new content object is built on every recomposition of this row, and its invoke()
            // draws the card's body.
            with(ReportInvoiceCardContent(
                invoice = ui,
                i18n = i18n,
                scheme = scheme,
                scope = scope,
                onOpenInvoicePdf = onOpenInvoicePdf,
                context = context,
                invoiceOpenError = invoiceOpenError,
            )) { invoke() }
        }
    }
}
