package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

/** Chip action: the board shows the GAS_CNG category. */
internal class SetGasCngCategory(private val categoryFilter: MutableState<RepairBoardCategory>) : () -> Unit {
    override fun invoke() { categoryFilter.value = RepairBoardCategory.GAS_CNG }
}
