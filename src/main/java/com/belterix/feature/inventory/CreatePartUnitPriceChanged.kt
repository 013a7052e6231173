/*
 * Copies unit price edits for a new part into state as raw, unparsed text.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class CreatePartUnitPriceChanged(
    private val unitPrice: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        unitPrice.value = text
    }
}
