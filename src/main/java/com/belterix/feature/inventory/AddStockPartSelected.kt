/*
 * Handles a part pick in the add-stock dialog by storing the id and replacing the unit cost text.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class AddStockPartSelected(
    private val parts: List<InventoryPartUi>,
    private val partId: MutableState<String>,
    private val unitCost: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(selectedPartId: String) {
        partId.value = selectedPartId
        // Prefill the unit cost with the selected part's average cost
        val selected = parts.firstOrNull { it.id == selectedPartId }
        // An id with no match in parts clears the cost to an empty string.
        unitCost.value = selected?.avgCost ?: ""
    }
}
