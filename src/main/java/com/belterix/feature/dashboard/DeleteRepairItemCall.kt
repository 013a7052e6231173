package com.belterix.feature.dashboard

private class DeleteRepairItemCall(private val actions: DashboardActions) : suspend (String, String, Int, Int) -> Unit {
    /**
     * Passes rowVersion through with the ids, unchanged, to deleteRepairItem.
     */
    override suspend fun invoke(vehicleId: String, repairId: String, itemId: Int, rowVersion: Int) {
        actions.deleteRepairItem(vehicleId, repairId, itemId, rowVersion)
    }
}
