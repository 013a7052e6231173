/*
 * Exposes DashboardActions.loadRepairTransitions as a suspend function of a repair order id,
 * returning the receiver's RepairTransitionUi list as is, with no mapping to another model.
 */
package com.belterix.feature.dashboard

import com.belterix.feature.repair.RepairTransitionUi

/** Bound function reference for [DashboardActions.loadRepairTransitions]. */
internal class LoadRepairTransitionsRef(
    private val receiver: DashboardActions,
) : suspend (String) -> List<RepairTransitionUi> {
    override suspend fun invoke(repairOrderId: String): List<RepairTransitionUi> = receiver.loadRepairTransitions(repairOrderId)
}
