/*
 * Opens the part picker by setting the shared open flag to true.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState

internal class OpenPartPicker(
    private val partPickerOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        partPickerOpen.value = true
    }
}
