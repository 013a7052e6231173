/*
 * Reads six shared state values at call time, not at construction, and forwards them together in
 * one confirm callback.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ReturnStockConfirmAction(
    private val onConfirm: (String, Int, Double?, Boolean, String, String) -> Unit,
    private val partId: MutableState<String>,
    private val qty: MutableIntState,
    private val unitCost: MutableState<String>,
    private val toShelf: MutableState<Boolean>,
    private val referenceId: MutableState<String>,
    private val reason: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onConfirm(
            partId.value,
            qty.intValue,
            unitCost.value.toDoubleOrNull(),
            toShelf.value,
            referenceId.value,
            reason.value,
        )
    }
}
