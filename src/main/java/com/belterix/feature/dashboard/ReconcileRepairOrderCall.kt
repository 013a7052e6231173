/*
 * Exposes reconcileRepairOrder as a suspend function value, and its nullable RepairOrderUi result
 * reaches the caller unchanged.
 */
package com.belterix.feature.dashboard

import com.belterix.feature.repair.RepairOrderUi

private class ReconcileRepairOrderCall(private val actions: DashboardActions) : suspend (String) -> RepairOrderUi? {
    override suspend fun invoke(repairOrderId: String): RepairOrderUi? = actions.reconcileRepairOrder(repairOrderId)
}
