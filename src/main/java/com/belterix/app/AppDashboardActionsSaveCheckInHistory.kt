/*
 * Refreshes the coordinator snapshot, then calls refreshNow; only exceptions from the second call
 * are swallowed.
 */
package com.belterix.app

internal class AppDashboardActionsSaveCheckInHistory(
    private val actions: AppDashboardActions,
) {
    suspend operator fun invoke() {
        actions.coordinator.refreshSnapshotNow()
        // A failed refresh is ignored.
        runCatching { actions.coordinator.refreshNow() }
    }
}
