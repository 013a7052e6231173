/*
 * Renders one report invoice as a padded card column with its plate, amount, optional invoice
 * number and a button that fetches the invoice PDF. Pressing the button launches a coroutine in
 * the supplied scope. That coroutine calls onOpenInvoicePdf with the invoice id and hands the
 * returned File to openInvoicePdf. If the call throws, it stores a message in invoiceOpenError,
 * which the caller owns and can display.
 */
package com.belterix.feature.dashboard

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.i18n.localizedPlateNumber
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReportInvoiceCardContent(
    private val invoice: ReportInvoiceUi,
    private val i18n: BelteRixI18n,
    private val scheme: ColorScheme,
    private val scope: CoroutineScope,
    private val onOpenInvoicePdf: suspend (String) -> File,
    private val context: Context,
    private val invoiceOpenError: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // When the localized plate number is blank, the translated unknown-plate label is
            // shown instead.
            Text(
                text = localizedPlateNumber(invoice.plateNumber, i18n.currentLanguage).ifBlank {
                    i18n.t("report.unknownPlate")
                },
                color = scheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
            // The amount is formatted with grouping separators and no decimals in the default
            // locale. For example, 1234567.4 gives BDT 1,234,567 where commas group digits.
            Text(
                text = "BDT ${"%,.0f".format(invoice.amount)}",
                color = scheme.onSurfaceVariant,
            )
            // A null or blank invoice number produces no text line at all.
            invoice.invoiceNumber?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = scheme.onSurfaceVariant,
                )
            }
            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    scope.launch {
                        // runCatching routes any exception from the fetch into the error state. If
                        // the exception has a null message, the translated generic open-invoice
                        // error is used instead.
                        runCatching { onOpenInvoicePdf(invoice.invoiceId) }
                            .onSuccess { openInvoicePdf(context, i18n, it) }
                            .onFailure { invoiceOpenError.value = it.message ?: i18n.t("report.openInvoiceError") }
                    }
                },
            ) {
                Text(i18n.t("report.viewInvoice"))
            }
        }
    }

}
