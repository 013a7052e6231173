package com.belterix.feature.dashboard

private class LoadRepairVersionCall(private val actions: DashboardActions) : suspend (String) -> Int? {
    /**
     * A null from loadRepairVersion passes straight through to the caller.
     */
    override suspend fun invoke(p1: String): Int? = actions.loadRepairVersion(p1)
}
