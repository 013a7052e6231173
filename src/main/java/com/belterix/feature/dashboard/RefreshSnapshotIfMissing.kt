/*
 * Refreshes the dashboard snapshot when the vehicle or the repair order captured at construction
 * is null.
 */
package com.belterix.feature.dashboard

import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import kotlinx.coroutines.CoroutineScope

private class RefreshSnapshotIfMissing(
    private val vehicle: VehicleUi?,
    private val repair: RepairOrderUi?,
    private val actions: DashboardActions
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // When both values are present, nothing happens, because only the values captured at
        // construction are checked.
        if (vehicle == null || repair == null) actions.refreshSnapshot()
    }
}
