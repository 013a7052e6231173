/*
 * Calls refreshSnapshotNow, whose errors propagate, then refreshNow, whose errors are caught and
 * discarded.
 */
package com.belterix.app

internal class AppDashboardActionsUpdateRepairIssue(
    private val actions: AppDashboardActions,
) {
    suspend operator fun invoke() {
        actions.coordinator.refreshSnapshotNow()
        // A failed refresh is ignored.
        runCatching { actions.coordinator.refreshNow() }
    }
}
