package com.belterix.feature.dashboard

import com.belterix.feature.repair.TimeLogUi as RepairTimeLogUi

/** Loads repair time logs and maps them to the repair feature's model. */
internal class LoadTimeLogsAction(
    private val actions: DashboardActions,
) : suspend (String) -> List<RepairTimeLogUi> {
    /**
     * Order is kept, and an empty result maps to an empty list.
     */
    override suspend fun invoke(repairId: String): List<RepairTimeLogUi> = actions.loadTimeLogs(repairId).map { RepairTimeLogUi(it.id, it.startedAt, it.endedAt, it.durationMinutes) }
}
