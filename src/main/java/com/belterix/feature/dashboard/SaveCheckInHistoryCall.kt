package com.belterix.feature.dashboard

private class SaveCheckInHistoryCall(private val actions: DashboardActions) : suspend (String, Int, Int?, String, String, String) -> Unit {
    /**
     * The third argument alone is nullable; all are forwarded in order.
     */
    override suspend fun invoke(p1: String, p2: Int, p3: Int?, p4: String, p5: String, p6: String) {
        actions.saveCheckInHistory(p1, p2, p3, p4, p5, p6)
    }
}
