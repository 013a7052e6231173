/*
 * Replaces the shared part-id state with each edited value, without trimming or validation.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class UseStockPartIdChangeHandler(
    private val partId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        partId.value = value
    }
}
