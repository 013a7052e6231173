/*
 * Renders one text line for an invoice: its number, or the translated pending label when the
 * number is null, then a separator and its money-formatted due amount.
 */
package com.belterix.feature.repair

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.ui.i18n.BelteRixI18n

internal class InvoiceDueLineText(
    private val invoice: InvoiceUi,
    private val i18n: BelteRixI18n,
) {
    @Composable
    operator fun invoke() {
        Text(
            "${invoice.invoiceNumber ?: i18n.t("common.pending")} · ${money(dueAmount(invoice))}",
        )
    }
}
