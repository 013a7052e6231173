/*
 * Collects a Unit flow, switching the coordinator to its logged-out state on every emission.
 */
package com.belterix.app

import kotlinx.coroutines.flow.FlowCollector

private class AppSessionCoordinatorStartCollector(
    private val coordinator: AppSessionCoordinator,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        coordinator.setLoggedOutState()
    }
}
