/*
 * Offers two ways to build a click handler that stores the given mechanic's id as the selected
 * one: a private lambda and a class.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

private fun selectMechanicAction(
    mech: MechanicOptionUi,
    selectedMechanicId: MutableState<String>,
): () -> Unit = {
    selectedMechanicId.value = mech.id
}

internal class SelectMechanicAction(
    private val mech: MechanicOptionUi,
    private val selectedMechanicId: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        selectedMechanicId.value = mech.id
    }
}
