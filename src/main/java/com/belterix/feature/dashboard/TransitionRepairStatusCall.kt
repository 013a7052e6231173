/*
 * Exposes transitionRepairStatus as a suspend function value and forwards the order id, target
 * status, expected version and reason unchanged.
 */
package com.belterix.feature.dashboard

private class TransitionRepairStatusCall(private val actions: DashboardActions) : suspend (String, String, Int, String) -> Unit {
    override suspend fun invoke(repairOrderId: String, toStatus: String, expectedVersion: Int, reason: String) {
        actions.transitionRepairStatus(repairOrderId, toStatus, expectedVersion, reason)
    }
}
