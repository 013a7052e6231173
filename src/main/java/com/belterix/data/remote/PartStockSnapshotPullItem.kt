/*
 * Gives a stock count and optional average cost string, nested in PartPullItem as its nullable
 * stockSnapshot.
 */
package com.belterix.data.remote

data class PartStockSnapshotPullItem(
    val currentStock: Int,
    val avgCost: String?
)
