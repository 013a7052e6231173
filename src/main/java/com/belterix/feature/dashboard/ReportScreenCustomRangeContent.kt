/*
 * Shows a custom report date range with a button to generate the report, keeping no state of its
 * own and reading and writing only the state holders its caller passes in. The two date buttons
 * display the current bounds through the given formatter and hand their state holder and the
 * context to OpenDatePickerAction, whose invoke is the click handler. The generate button changes
 * the preset, page and tick holders, which other code can observe.
 */
package com.belterix.feature.dashboard

import android.content.Context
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.BelteRixI18n
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
internal fun ColumnScope.ReportScreenCustomRangeContent(
    i18n: BelteRixI18n,
    scheme: ColorScheme,
    selectedPreset: MutableState<ReportRangePreset>,
    currentPage: MutableIntState,
    requestTick: MutableIntState,
    customFrom: MutableState<LocalDate>,
    context: Context,
    formatter: DateTimeFormatter,
    customTo: MutableState<LocalDate>,
) {
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = i18n.t("report.customRange"),
            color = scheme.onSurface,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both date buttons use weight 1f, so they split the row width left after the 12dp gap
            // into equal halves.
            OutlinedButton(
                onClick = OpenDatePickerAction(customFrom, context)::invoke,
                modifier = Modifier.weight(1f),
            ) { Text(customFrom.value.format(formatter)) }
            OutlinedButton(
                onClick = OpenDatePickerAction(customTo, context)::invoke,
                modifier = Modifier.weight(1f),
            ) { Text(customTo.value.format(formatter)) }
        }
        // The tick holder keeps changing on every press even when the preset is already CUSTOM and
        // the page already 1, so repeated presses move it from 0 to 1 to 2.
        Button(
            onClick = {
                // Switch to the custom range, go back to the first page and request a fresh report
                selectedPreset.value = ReportRangePreset.CUSTOM
                currentPage.intValue = 1
                requestTick.intValue += 1
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(i18n.t("report.generate")) }
    }
}
