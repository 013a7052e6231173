/*
 * Exposes saveCheckInHistory as a six-argument suspend function value that forwards each check-in
 * field in order.
 */
package com.belterix.feature.dashboard

private class SaveCheckInHistoryCall(private val actions: DashboardActions) : suspend (String, Int, Int?, String, String, String) -> Unit {
    /**
     * A null odometer is passed on as null.
     */
    override suspend fun invoke(repairOrderId: String, expectedVersion: Int, odometer: Int?, bodyCondition: String, color: String, others: String) {
        actions.saveCheckInHistory(repairOrderId, expectedVersion, odometer, bodyCondition, color, others)
    }
}
