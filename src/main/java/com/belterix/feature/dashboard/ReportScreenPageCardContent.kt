/*
 * Shows the page number, the total invoice count and a row of previous and next buttons for a
 * successful report load. Each button's enabled flag and click handler are built from
 * canGoPrevious or canGoNext together with the shared currentPage and requestTick state.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.BelteRixI18n

internal class ReportScreenPageCardContent(
    private val i18n: BelteRixI18n,
    private val state: ReportLoadState,
    private val scheme: ColorScheme,
    private val canGoPrevious: Boolean,
    private val currentPage: MutableIntState,
    private val requestTick: MutableIntState,
    private val canGoNext: Boolean,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Adds 16dp padding and 12dp gaps between the title, the count and the button row.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The cast throws ClassCastException unless state is ReportLoadState.Success, so this
            // content must only be composed after a successful load.
            val success = state as ReportLoadState.Success
            // The page number is passed as a string under the var name page for i18n.t to place in
            // the report.page text.
            Text(i18n.t("report.page", vars = mapOf("page" to success.data.page.toString())), fontWeight = FontWeight.SemiBold, color = scheme.onSurface)
            Text("${success.data.total} invoices found in this range", color = scheme.onSurfaceVariant)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Both buttons use weight 1f, so they split the row width equally after the 12dp
                // gap.
                OutlinedButton(
                    onClick = remember(canGoPrevious, currentPage, requestTick) {
                        PreviousPageClick(canGoPrevious, currentPage, requestTick)
                    },
                    enabled = canGoPrevious,
                    modifier = Modifier.weight(1f),
                    content = { PreviousButtonLabel(i18n) },
                )
                Button(
                    onClick = remember(canGoNext, currentPage, requestTick) {
                        NextPageClick(canGoNext, currentPage, requestTick)
                    },
                    enabled = canGoNext,
                    modifier = Modifier.weight(1f),
                    content = { NextButtonLabel(i18n) },
                )
            }
        }
    }
}
