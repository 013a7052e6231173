/*
 * Models a stock change as either an absolute target or an added quantity with optional cost.
 */
package com.belterix.data.repository

internal sealed interface PendingInventoryOp {
    data class SetStock(val targetStock: Int) : PendingInventoryOp
    data class AddQuantity(val quantity: Int, val avgCost: Double?) : PendingInventoryOp
}
