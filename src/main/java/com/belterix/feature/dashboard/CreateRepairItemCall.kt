package com.belterix.feature.dashboard

/**
 * Forwards its eight arguments to createRepairItem in the same order, unchanged.
 */
private class CreateRepairItemCall(private val actions: DashboardActions) : suspend (String, Int, String, String, String, String, Double, Double) -> Unit {
    override suspend fun invoke(p1: String, p2: Int, p3: String, p4: String, p5: String, p6: String, p7: Double, p8: Double) {
        actions.createRepairItem(p1, p2, p3, p4, p5, p6, p7, p8)
    }
}
