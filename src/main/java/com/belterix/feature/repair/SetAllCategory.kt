package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

/** Chip action: the board shows the ALL category. */
internal class SetAllCategory(private val categoryFilter: MutableState<RepairBoardCategory>) : () -> Unit {
    override fun invoke() { categoryFilter.value = RepairBoardCategory.ALL }
}
