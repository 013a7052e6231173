package com.belterix.feature.dashboard

/**
 * Suspend function object forwarding all four arguments unchanged, in order, to
 * transitionRepairStatus.
 */
private class TransitionRepairStatusCall(private val actions: DashboardActions) : suspend (String, String, Int, String) -> Unit {
    override suspend fun invoke(p1: String, p2: String, p3: Int, p4: String) {
        actions.transitionRepairStatus(p1, p2, p3, p4)
    }
}
