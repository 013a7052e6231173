/*
 * Exposes loadRepairVersion as a suspend function value, and a null version reaches the caller
 * unchanged.
 */
package com.belterix.feature.dashboard

private class LoadRepairVersionCall(private val actions: DashboardActions) : suspend (String) -> Int? {
    override suspend fun invoke(repairOrderId: String): Int? = actions.loadRepairVersion(repairOrderId)
}
