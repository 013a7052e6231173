/*
 * Quantity increment callback that adds 1 to the shared int state with no upper cap.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableIntState

internal class ReturnStockDialogQtyIncrement(
    private val state: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        state.intValue = state.intValue + 1
    }
}
