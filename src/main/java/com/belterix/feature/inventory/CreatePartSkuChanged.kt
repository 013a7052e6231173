/*
 * Copies each SKU field edit into its state without trimming or checks.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class CreatePartSkuChanged(
    private val sku: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        sku.value = text
    }
}
