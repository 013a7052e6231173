/*
 * Lays out two AttentionChip calls in a horizontally scrollable row for vehicle search: one for a
 * no-match state, one counting vehicles without a plate number.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun LazyItemScope.VehicleSearchChipsItem(
    i18n: BelteRixI18n,
    noMatch: Boolean,
    config: MobileWorkshopConfig,
    vehicles: List<VehicleUi>,
) {
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The Boolean becomes a count, 1 or 0, matching the second chip's numeric argument.
        AttentionChip(i18n.t("search.noMatch"), if (noMatch) 1 else 0)
        // Null, empty or whitespace-only plates count; plates "AB1", " " and null give 2.
        AttentionChip(
            "Missing ${config.registrationLabel.lowercase()}",
            vehicles.count { it.plateNumber.isNullOrBlank() },
        )
    }
}
