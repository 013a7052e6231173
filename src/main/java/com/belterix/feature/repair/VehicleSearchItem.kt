/*
 * Shows the row at index in items as a full-width card in the surface color. index must be a valid
 * position in items. The latest repair's status chooses the status colors.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun LazyItemScope.VehicleSearchItem(
    items: List<SearchVehicleRow>,
    index: Int,
    scheme: androidx.compose.material3.ColorScheme,
    i18n: BelteRixI18n,
    onOpenVehicle: (String, String) -> Unit,
) { val row = items[index]
    val vehicle = row.vehicle
    val latestRepair = row.latestRepair
    // A vehicle with no repair is colored as if its status were "DELIVERED".
    val status = latestRepair?.status ?: "DELIVERED"
    val colors = repairStatusColors(status)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = scheme.surface),
    ) { VehicleCardContent(vehicle, i18n, scheme, colors, onOpenVehicle, latestRepair) }
}
