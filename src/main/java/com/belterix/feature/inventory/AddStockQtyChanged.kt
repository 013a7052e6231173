/*
 * Stores each edit of the add-stock quantity as raw text, leaving invalid input in place.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class AddStockQtyChanged(
    private val qty: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        qty.value = text
    }
}
