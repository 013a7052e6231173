/*
 * Adapts DashboardActions.transitionRepairStatus into a suspend function whose four arguments
 * (order id, target status, expected version and reason) pass through in that order.
 */
package com.belterix.feature.dashboard

internal class TransitionRepairStatusRef(
    private val receiver: DashboardActions,
) : suspend (String, String, Int, String) -> Unit {
    override suspend fun invoke(
        repairOrderId: String,
        toStatus: String,
        expectedVersion: Int,
        reason: String,
    ) {
        receiver.transitionRepairStatus(repairOrderId, toStatus, expectedVersion, reason)
    }
}
