package com.belterix.feature.dashboard

/**
 * Forwards every argument unchanged; unitPrice and costPrice may be null, and rowVersion passes
 * through as given.
 */
private class UpdateRepairItemCall(private val actions: DashboardActions) : suspend (String, String, Int, Int, String, String, String, Double?, Double?) -> Unit {
    override suspend fun invoke(
        vehicleId: String,
        repairId: String,
        itemId: Int,
        rowVersion: Int,
        description: String,
        note: String,
        category: String,
        unitPrice: Double?,
        costPrice: Double?
    ) = actions.updateRepairItem(vehicleId, repairId, itemId, rowVersion, description, note, category, unitPrice, costPrice)
}
