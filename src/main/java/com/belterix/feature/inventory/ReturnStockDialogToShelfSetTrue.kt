/*
 * No-argument callback that sets the shared to-shelf flag to true each time it runs.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class ReturnStockDialogToShelfSetTrue(
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = true
    }
}
