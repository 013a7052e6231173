/*
 * Copies each edit of the new part's name field into its state.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class CreatePartNameChanged(
    private val name: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        name.value = text
    }
}
