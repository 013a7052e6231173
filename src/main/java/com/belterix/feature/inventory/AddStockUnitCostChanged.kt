/*
 * Writes each unit cost edit into shared state; picking a part overwrites this value.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class AddStockUnitCostChanged(
    private val unitCost: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        unitCost.value = text
    }
}
