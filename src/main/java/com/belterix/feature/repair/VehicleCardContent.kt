/*
 * Inner row of a vehicle search card, with the plate number on the left and a pill-shaped button
 * on the right. The caller's StatusColors set the button colors, and RepairStatusLabel supplies
 * its text. A click runs an OpenVehicleAction built from the same vehicle and latestRepair.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.i18n.localizedPlateNumber

@Composable
internal fun ColumnScope.VehicleCardContent(
    vehicle: VehicleUi,
    i18n: BelteRixI18n,
    scheme: androidx.compose.material3.ColorScheme,
    colors: StatusColors,
    onOpenVehicle: (String, String) -> Unit,
    latestRepair: RepairOrderUi?,
) {
    // SpaceBetween with CenterVertically pins the plate to the start and the button to the end,
    // both centered on one line.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the plate only the width left after the button is measured, so a long
        // plate never pushes the button out of the row. A blank localized plate falls back to
        // "search.plateNotSet".
        Text(
            text =
                vehicle.plateNumber.localizedPlateNumber(i18n.currentLanguage).ifBlank { i18n.t("search.plateNotSet") },
            modifier = Modifier.weight(1f),
            color = scheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
        // A 999.dp corner radius is larger than any button height, so the corners are clamped to
        // fully round ends.
        Button(
            onClick = OpenVehicleAction(onOpenVehicle, vehicle, latestRepair),
            shape = RoundedCornerShape(999.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = colors.background,
                    contentColor = colors.foreground,
                ),
        ) {
            RepairStatusLabel(latestRepair = latestRepair, i18n = i18n)
        }
    }
}
