/*
 * Quantity decrement callback that only lowers values above 1, so 3 becomes 2 while 1 stays 1.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableIntState

internal class ReturnStockDialogQtyDecrement(
    private val state: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (state.intValue > 1) {
            state.intValue = state.intValue - 1
        }
    }
}
