/*
 * Shows the payment state as a short semibold label whose text is localized through the given i18n
 * and whose color is supplied by the caller, not derived from the state.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belterix.ui.i18n.BelteRixI18n

internal class VisitHistoryTimelineRowStatusLabel(
    private val paymentState: HistoryPaymentState,
    private val i18n: BelteRixI18n,
    private val statusColor: Color,
) {
    @Composable
    operator fun invoke() {
        // The color comes only from statusColor, so the caller must keep it matched to
        // paymentState; the theme's labelMedium style sets the text size.
        Text(
            paymentState.label(i18n),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
            color = statusColor,
        )
    }
}
