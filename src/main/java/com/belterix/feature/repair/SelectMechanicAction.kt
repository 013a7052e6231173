package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

/**
 * Returns a click handler that only records the mechanic id; nothing is saved here.
 */
private fun selectMechanicAction(
    mech: MechanicOptionUi,
    selectedMechanicId: MutableState<String>,
): () -> Unit = {
    selectedMechanicId.value = mech.id
}
