/*
 * Passes the visit count, amount due and collections unchanged to VehicleFinancialStatsCard, with
 * no checks or formatting.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.Composable

@Composable
internal fun VehicleFinancialStatsItem(
    totalVisits: Int,
    totalDue: Double,
    totalCollections: Double,
) {
    VehicleFinancialStatsCard(
        totalVisits = totalVisits,
        totalDue = totalDue,
        totalCollections = totalCollections,
    )
}
