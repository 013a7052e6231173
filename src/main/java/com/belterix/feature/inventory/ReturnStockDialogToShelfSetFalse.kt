/*
 * No-argument callback that sets the shared to-shelf flag to false each time it runs.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class ReturnStockDialogToShelfSetFalse(
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = false
    }
}
