/*
 * Stores each new part search query and clears the selected part id, so a pick never survives
 * edited search text.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

internal class PartSearchChanged(
    private val editPartSearchState: MutableState<String>,
    private val editSelectedPartIdState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        editPartSearchState.value = value
        editSelectedPartIdState.value = ""
    }
}
