package com.belterix.app

import com.belterix.data.repository.Repository

internal class AppDashboardActionsTransitionRepairStatus(
    private val actions: AppDashboardActions,
    private val repairOrderId: String,
) {
    suspend operator fun invoke() {
        actions.coordinator.refreshSnapshotNow()
        // Failures of the transition lookup and of the refresh are ignored.
        runCatching { actions.repository.loadRepairOrderTransitions(repairOrderId) }
        // The snapshot is refreshed again after the lookup, and both snapshot refreshes let
        // failures propagate.
        actions.coordinator.refreshSnapshotNow()
        runCatching { actions.coordinator.refreshNow() }
    }
}
