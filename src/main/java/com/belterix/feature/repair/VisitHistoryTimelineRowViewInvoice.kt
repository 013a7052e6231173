/*
 * Renders a one-line localized caption for viewing an invoice, cut off with an ellipsis when it is
 * too long.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.belterix.ui.i18n.BelteRixI18n

internal class VisitHistoryTimelineRowViewInvoice(
    private val i18n: BelteRixI18n,
    private val invoice: InvoiceUi?,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The invoice variable gets the invoice number, or the localized pending text when the
        // invoice or its number is null.
        Text(
            text = i18n.t("vehicle.viewInvoice", vars = mapOf("invoice" to (invoice?.invoiceNumber ?: i18n.t("common.pending")))),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
