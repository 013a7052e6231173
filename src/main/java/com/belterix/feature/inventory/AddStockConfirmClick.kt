/*
 * Reads the add-stock fields when Confirm is clicked and passes them to the caller's callback.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class AddStockConfirmClick(
    private val onConfirm: Function3<String, Int?, Double?, Unit>,
    private val partId: MutableState<String>,
    private val qty: MutableState<String>,
    private val unitCost: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // Blank or non-numeric text becomes null. For example, a qty of "1.5" gives null.
        onConfirm(
            partId.value,
            qty.value.toIntOrNull(),
            unitCost.value.toDoubleOrNull()
        )
    }
}
