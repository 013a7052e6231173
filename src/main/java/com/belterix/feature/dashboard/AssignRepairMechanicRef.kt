package com.belterix.feature.dashboard

/**
 * Bound function reference for DashboardActions.assignRepairMechanic, forwarding arguments in
 * order.
 */
internal class AssignRepairMechanicRef(
    private val receiver: DashboardActions,
) : suspend (String, Int, String) -> Unit {
    override suspend fun invoke(
        p1: String,
        p2: Int,
        p3: String,
    ) {
        receiver.assignRepairMechanic(p1, p2, p3)
    }
}
