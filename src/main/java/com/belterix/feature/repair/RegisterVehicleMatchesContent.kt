/*
 * Adds one clickable row per existing vehicle match to a lazy list, reading the shared state each
 * time it is invoked. Each row shows the plate, an optional make and model subtitle, and a
 * localized open label. Tapping anywhere on the row passes the match id and null to the open
 * callback.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belterix.ui.i18n.BelteRixI18n

private class RegisterVehicleMatchesContent(
    private val existingVehicleMatches: MutableState<List<ExistingVehicleMatchUi>>,
    private val onOpenVehicle: (String, String?) -> Unit,
    private val i18n: BelteRixI18n,
    private val scheme: ColorScheme,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val matches = existingVehicleMatches.value
        // Rows are keyed by match id, so ids must be distinct within the list, because duplicate
        // keys make a lazy list throw. Every row shares the same null content type.
        scope.items(
            items = matches,
            key = { it.id },
            contentType = { null }
        ) { match ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenVehicle(match.id, null) }
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the text column take the width left over after the trailing
                // label.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = match.plateNumber,
                        color = scheme.onSurface,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Placeholder make/model values are left out of the subtitle
                    val subtitle = listOf(match.make, match.model)
                        .filter { it.isNotBlank() && it !in setOf("Unknown", "Vehicle") }
                        .joinToString(" ")
                    // For example, make "Unknown" with model "Civic" gives "Civic", while blank or
                    // placeholder values for both give an empty subtitle and no second line.
                    if (subtitle.isNotBlank()) {
                        Text(
                            text = subtitle,
                            color = scheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // This label is plain text, and the click comes from the whole row.
                Text(
                    text = i18n.t("search.openVehicle"),
                    color = scheme.primary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }

}
