package com.belterix.feature.dashboard

import com.belterix.feature.repair.EstimateUi as RepairEstimateUi

/** Loads a repair estimate and maps it to the repair feature's model. */
internal class LoadEstimateAction(
    private val actions: DashboardActions,
) : suspend (String) -> RepairEstimateUi? {
    /**
     * A missing estimate stays null; only status and notes carry over.
     */
    override suspend fun invoke(repairId: String): RepairEstimateUi? = actions.loadEstimate(repairId)?.let { RepairEstimateUi(it.status, it.notes) }
}
