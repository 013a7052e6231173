/*
 * Replays each part's queued stock operations, in list order, over its current stock and average
 * cost, and keeps pending part creations.
 */
package com.belterix.data.repository

import java.math.BigDecimal

internal data class PendingInventoryOverlay(
    val stockOps: Map<String, List<PendingInventoryOp>>,
    val pendingPartCreates: List<PendingPartCreate>,
) {
    fun apply(partId: String, currentStock: Int, avgCost: String?): PendingInventoryView {
        var stock = currentStock
        var avgCostResolved = avgCost
        for (op in stockOps[partId].orEmpty()) {
            when (op) {
                is PendingInventoryOp.SetStock -> stock = op.targetStock
                is PendingInventoryOp.AddQuantity -> {
                    stock += op.quantity
                    val avgAdd = op.avgCost
                    // An op's cost replaces the existing text rather than blending with it, and
                    // only when both are non-null; 10.0 becomes "10".
                    if (avgAdd != null && avgCostResolved != null) {
                        avgCostResolved = avgAdd.toBigDecimal().stripTrailingZeros().toPlainString()
                    }
                }
            }
        }
        // Stock 5, SetStock(2), AddQuantity(-4) gives -2, returned as 0.
        return PendingInventoryView(
            currentStock = stock.coerceAtLeast(0),
            avgCost = avgCostResolved,
        )
    }
}
