/*
 * Lays out the start-job issue suggestions as a full-width column of rows separated by faint
 * dividers, or shows a single placeholder message when there are no visible rows. Tapping a row
 * passes the current issue text and that row's label to appendPresetText. The result is written
 * back into the shared issue state, which the submit action later trims and sends.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belterix.ui.i18n.BelteRixI18n

internal class StartJobSuggestionsContent(
    private val visibleItems: List<PresetSuggestionItemUi>,
    private val allItems: List<PresetSuggestionItemUi>,
    private val i18n: BelteRixI18n,
    private val scheme: ColorScheme,
    private val presetLoading: MutableState<Boolean>,
    private val startJobIssue: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The placeholder appears only after loading ends, and its text tells having no
            // presets at all apart from having presets of which none are visible.
            if (visibleItems.isEmpty() && !presetLoading.value) {
                Text(
                    text = i18n.t(
                        if (allItems.isEmpty()) {
                            "vehicle.noTenantPresets"
                        } else {
                            "vehicle.noMatchingIssues"
                        }
                    ),
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 16.dp),
                    color = scheme.onSurfaceVariant
                )
            } else {
                // Each row's click reads the issue state when tapped, not when the row is
                // composed.
                visibleItems.forEachIndexed { index, ui ->
                    StartJobSuggestionRow(
                        ui = ui,
                        onClick = {
                            startJobIssue.value = appendPresetText(startJobIssue.value, ui.label)
                        }
                    )
                    // No divider follows the last row, so three rows get two dividers.
                    if (index != visibleItems.lastIndex) {
                        HorizontalDivider(color = scheme.outlineVariant.copy(alpha = 0.45f))
                    }
                }
            }
        }
    }
}
