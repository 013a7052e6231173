/*
 * Button label text: the latest repair's status passed through friendlyRepairStatus, or the
 * localized "search.openVehicle" string when the vehicle has no repair.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun RowScope.RepairStatusLabel(
    latestRepair: RepairOrderUi?,
    i18n: BelteRixI18n,
) {
    Text(
        latestRepair?.let { friendlyRepairStatus(it.status) }
            ?: i18n.t("search.openVehicle"),
    )
}
