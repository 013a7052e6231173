package com.belterix.feature.dashboard

/**
 * Bound function reference for DashboardActions.transitionRepairStatus, forwarding arguments in
 * order.
 */
internal class TransitionRepairStatusRef(
    private val receiver: DashboardActions,
) : suspend (String, String, Int, String) -> Unit {
    override suspend fun invoke(
        p1: String,
        p2: String,
        p3: Int,
        p4: String,
    ) {
        receiver.transitionRepairStatus(p1, p2, p3, p4)
    }
}
