/*
 * Shows one text label for a directory row. The label is the no-visit message when no latest
 * vehicle or repair is known. Otherwise it is the repair's status as formatted by
 * friendlyRepairStatus.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.feature.repair.friendlyRepairStatus
import com.belterix.ui.i18n.BelteRixI18n

internal class CustomersDirectoryScreenVisitStatusText(
    private val latestVehicle: VehicleUi?,
    private val latestRepair: RepairOrderUi?,
    private val i18n: BelteRixI18n,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Both values must be present to show a status. A repair without a vehicle still shows the
        // no-visit text.
        val label =
            if (latestVehicle == null || latestRepair == null) i18n.t("customers.noVisit")
            else friendlyRepairStatus(latestRepair.status)
        Text(label)
    }
}
