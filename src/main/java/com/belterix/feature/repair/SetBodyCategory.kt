package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

/** Chip action: the board shows the BODY category. */
internal class SetBodyCategory(private val categoryFilter: MutableState<RepairBoardCategory>) : () -> Unit {
    override fun invoke() { categoryFilter.value = RepairBoardCategory.BODY }
}
