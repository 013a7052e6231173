/*
 * Copies unit cost edits for a new part into state as raw, unparsed text.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class CreatePartUnitCostChanged(
    private val unitCost: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        unitCost.value = text
    }
}
