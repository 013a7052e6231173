/*
 * Renders a horizontally scrollable row of two attention chips whose counts come from the vehicle
 * lists and the latest-repair map.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun VehiclesDirectoryScreenSummaryRow(
    i18n: BelteRixI18n,
    vehicles: List<VehicleUi>,
    filtered: List<VehicleUi>,
    latestRepairByVehicle: Map<String, RepairOrderUi?>,
) {
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Counts over the full vehicles list rather than the filtered one, so this number ignores
        // the current filter; null and blank plates both count.
        AttentionChip(i18n.t("vehicles.missingPlate"), vehicles.count { it.plateNumber.isNullOrBlank() })
        // Counts filtered vehicles only; an id absent from the map and one mapped to null both
        // read as null here, so both are counted.
        AttentionChip(i18n.t("vehicles.noActiveVisit"), filtered.count { latestRepairByVehicle[it.id] == null })
    }
}
