/*
 * Stores each edited unit-cost value as raw, unparsed text in the shared mutable state.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class ReturnUnitCostChangeHandler(
    private val unitCost: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        unitCost.value = value
    }
}
