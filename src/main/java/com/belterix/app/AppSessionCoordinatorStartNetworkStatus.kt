/*
 * Logs each network status, then acts on it: a usable network while authenticated and in the
 * foreground reconnects realtime and triggers the sync safety net.
 */
package com.belterix.app

private class AppSessionCoordinatorStartNetworkStatus(
    private val coordinator: AppSessionCoordinator,
) {
    suspend operator fun invoke(status: NetworkStatus) {
        coordinator.debugLog(
            "network state connected=${status.connected} validated=${status.validated} transport=${status.transport}",
        )
        if (status.isUsable && coordinator._state.value.isAuthenticated) {
            if (coordinator.isForeground) {
                coordinator.connectRealtimeIfEligible()
                coordinator.syncOrchestrator.onForegroundSafetyNet()
            }
        } else if (!status.isUsable) {
            // Only an unusable network disconnects; a usable one while unauthenticated or in the
            // background changes nothing.
            coordinator.realtimeStreamManager.disconnect()
        }
    }
}
