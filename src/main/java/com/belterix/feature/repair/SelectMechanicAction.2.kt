package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

internal class SelectMechanicAction(
    private val mech: MechanicOptionUi,
    private val selectedMechanicId: MutableState<String>,
) : Function0<Unit> {
    /**
     * Only records the choice. AssignMechanicAction reads it when run.
     */
    override fun invoke() {
        selectedMechanicId.value = mech.id
    }
}
