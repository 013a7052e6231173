package com.belterix.feature.dashboard

private class DeleteRepairItemCall(private val actions: DashboardActions) : suspend (String, String, Int, Int) -> Unit {
    /**
     * Passes expectedItemVersion through with the ids, unchanged, to deleteRepairItem.
     */
    override suspend fun invoke(repairOrderId: String, itemId: String, expectedOrderVersion: Int, expectedItemVersion: Int) {
        actions.deleteRepairItem(repairOrderId, itemId, expectedOrderVersion, expectedItemVersion)
    }
}
