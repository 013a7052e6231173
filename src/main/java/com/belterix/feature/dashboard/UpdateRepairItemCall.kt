package com.belterix.feature.dashboard

/**
 * Forwards every argument unchanged; quantity and unitPrice may be null, and
 * expectedItemVersion passes through as given.
 */
private class UpdateRepairItemCall(private val actions: DashboardActions) : suspend (String, String, Int, Int, String, String, String, Double?, Double?) -> Unit {
    override suspend fun invoke(
        repairOrderId: String,
        itemId: String,
        expectedOrderVersion: Int,
        expectedItemVersion: Int,
        type: String,
        referenceId: String,
        description: String,
        quantity: Double?,
        unitPrice: Double?
    ) = actions.updateRepairItem(repairOrderId, itemId, expectedOrderVersion, expectedItemVersion, type, referenceId, description, quantity, unitPrice)
}
