/*
 * Stores each edited quantity as raw, unvalidated text in the shared mutable state.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class UseStockQtyChangeHandler(
    private val qty: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        qty.value = value
    }
}
