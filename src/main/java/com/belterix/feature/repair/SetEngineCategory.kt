package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

/** Chip action: the board shows the ENGINE category. */
internal class SetEngineCategory(private val categoryFilter: MutableState<RepairBoardCategory>) : () -> Unit {
    override fun invoke() { categoryFilter.value = RepairBoardCategory.ENGINE }
}
