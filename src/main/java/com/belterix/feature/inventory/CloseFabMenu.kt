/*
 * Callable object that closes the menu by setting its shared open flag to false.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class CloseFabMenu(
    private val fabMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        fabMenuOpen.value = false
    }
}
