/*
 * Wraps a DashboardActions receiver as a three-argument suspend function that assigns a mechanic
 * to a repair order.
 */
package com.belterix.feature.dashboard

internal class AssignRepairMechanicRef(
    private val receiver: DashboardActions,
) : suspend (String, Int, String) -> Unit {
    override suspend fun invoke(
        repairOrderId: String,
        expectedVersion: Int,
        mechanicUserId: String,
    ) {
        // The order id, version and mechanic id pass through unchanged.
        receiver.assignRepairMechanic(repairOrderId, expectedVersion, mechanicUserId)
    }
}
