/*
 * Callback that writes each new part-id text into the shared MutableState, replacing the previous
 * value.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class ReturnStockDialogPartIdSetter(
    private val state: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        state.value = text
    }
}
