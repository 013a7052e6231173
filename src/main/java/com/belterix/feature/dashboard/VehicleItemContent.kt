/*
 * Draws one dashboard row per vehicle in a lazy list. invoke takes an item index, reads that
 * vehicle and looks up its latest repair by vehicle id. The row shows the localized plate and a
 * pill button colored by repair status. Tapping the button passes the vehicle id and the latest
 * repair id, or null, to onOpenVehicle.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.feature.repair.repairStatusColors
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.i18n.localizedPlateNumber

/**
 * A vehicle id missing from latestRepairByVehicle and one mapped to null both count as having no
 * repair.
 */
class VehicleItemContent(
    private val items: List<VehicleUi>,
    private val latestRepairByVehicle: Map<String?, RepairOrderUi?>,
    private val scheme: ColorScheme,
    private val i18n: BelteRixI18n,
    private val onOpenVehicle: (String, String?) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, or items[index] throws IndexOutOfBoundsException.
        val vehicle = items[index]
        val latest = latestRepairByVehicle[vehicle.id]
        // Vehicles without a known repair status use the delivered colors
        val statusStyle = repairStatusColors(latest?.status ?: "DELIVERED")
        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = scheme.surface)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // If the localized plate comes back blank, the translated plate-not-set label is
                // shown instead.
                val displayPlate = localizedPlateNumber(vehicle.plateNumber, i18n.currentLanguage).ifBlank { i18n.t("display.plateNotSet") }
                // weight(1f) gives the plate the remaining width, so the button keeps its natural
                // size at the row's end.
                Text(displayPlate, modifier = Modifier.weight(1f), color = scheme.onSurface, style = MaterialTheme.typography.titleMedium)
                // A 999.dp radius is larger than the button's height, so the corners round fully
                // into a pill.
                Button(
                    onClick = { onOpenVehicle(vehicle.id, latest?.id) },
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = statusStyle.background,
                        contentColor = statusStyle.foreground
                    )
                ) {
                    // The status string is shown as it is; only the no-repair label is translated.
                    Text(latest?.status ?: i18n.t("display.noRepairs"))
                }
            }
        }
    }
}
