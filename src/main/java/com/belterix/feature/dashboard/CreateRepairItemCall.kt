/*
 * Exposes DashboardActions.createRepairItem as an eight-argument suspend function value and
 * forwards the arguments in declaration order without checks.
 */
package com.belterix.feature.dashboard

private class CreateRepairItemCall(private val actions: DashboardActions) : suspend (String, Int, String, String, String, String, Double, Double) -> Unit {
    /**
     * Four String parameters sit side by side, so swapping two of them at the call site still
     * compiles.
     */
    override suspend fun invoke(repairOrderId: String, expectedVersion: Int, type: String, linkedIssueId: String, referenceId: String, description: String, quantity: Double, unitPrice: Double) {
        actions.createRepairItem(repairOrderId, expectedVersion, type, linkedIssueId, referenceId, description, quantity, unitPrice)
    }
}
