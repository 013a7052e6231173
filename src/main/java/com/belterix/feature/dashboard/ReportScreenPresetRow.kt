/*
 * Draws three equal-width outlined buttons for the today, weekly and monthly presets, all reading
 * and writing the caller's shared states. The highlight is worked out again on every recomposition
 * by comparing each preset with selectedPreset.value. Because of that, the tint follows any write
 * to that state, including writes made elsewhere.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.theme.BelteRixExtendedColors

/**
 * Report list item: a row of preset range buttons (today, weekly, monthly).
 */
internal class ReportScreenPresetRow(
    private val i18n: BelteRixI18n,
    private val selectedPreset: MutableState<ReportRangePreset>,
    private val currentPage: MutableIntState,
    private val extras: BelteRixExtendedColors,
    private val scheme: ColorScheme,
) {
    /**
     * Runs inside a lazy list item. The weight modifier used below comes from the Row's RowScope,
     * not from this LazyItemScope.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This list is rebuilt on each composition, and its order sets the left-to-right order
            // of the buttons.
            val presets = listOf(
                ReportRangePreset.TODAY to i18n.t("report.today"),
                ReportRangePreset.WEEKLY to i18n.t("report.weekly"),
                ReportRangePreset.MONTHLY to i18n.t("report.monthly"),
            )
            // Each pair is split into the enum value and its label, and selected is true for
            // exactly the one entry equal to the current preset.
            presets.forEach { (preset, label) ->
                val selected = selectedPreset.value == preset
                // With weight(1f) on all three, the row width minus two 10 dp gaps is split into
                // equal thirds. A selected button is filled with the warning color at 16% alpha,
                // and the others use the surface color.
                OutlinedButton(
                    // Choosing a preset restarts paging at the first page.
                    onClick = {
                        selectedPreset.value = preset
                        currentPage.intValue = 1
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (selected) extras.warning.copy(alpha = 0.16f) else scheme.surface,
                    ),
                ) {
                    // Shows the localized label paired with this preset.
                    Text(label)
                }
            }
        }
    }
}
