/*
 * Sends the current part id, parsed quantity and reason to the confirm callback each time it is
 * invoked.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class UseStockConfirmAction(
    private val onConfirm: (String, Int?, String) -> Unit,
    private val partId: MutableState<String>,
    private val qty: MutableState<String>,
    private val reason: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Text such as "2.5" or "" gives a null quantity.
        onConfirm(partId.value, qty.value.toIntOrNull(), reason.value)
    }
}
