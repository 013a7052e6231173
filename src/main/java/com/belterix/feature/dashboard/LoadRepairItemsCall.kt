/*
 * Exposes DashboardActions.loadRepairItems as a suspend function from a repair order id to its
 * item list, returned as given.
 */
package com.belterix.feature.dashboard

import com.belterix.feature.repair.RepairOrderItemUi

private class LoadRepairItemsCall(private val actions: DashboardActions) : suspend (String) -> List<RepairOrderItemUi> {
    override suspend fun invoke(repairOrderId: String): List<RepairOrderItemUi> = actions.loadRepairItems(repairOrderId)
}
