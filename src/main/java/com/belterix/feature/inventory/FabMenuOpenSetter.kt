/*
 * A callable that opens the shared FAB menu state when invoked; it never closes it.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class FabMenuOpenSetter(
    private val fabMenuOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        fabMenuOpen.value = true
    }
}
