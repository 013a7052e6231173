/*
 * Shows the friendly status of the latest repair as the label, or translated open-vehicle text
 * when there is none.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.friendlyRepairStatus
import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun RowScope.OpenVehicleLabel(
    latestRepair: RepairOrderUi?,
    i18n: BelteRixI18n,
) {
    // A null latestRepair skips friendlyRepairStatus and falls back to the "search.openVehicle"
    // key.
    Text(
        latestRepair?.let { friendlyRepairStatus(it.status) } ?: i18n.t("search.openVehicle"),
    )
}
