package com.belterix.feature.dashboard

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SaleLineUnitPriceChanged(
    private val saleLines: SnapshotStateList<DirectSaleDraftLine>,
    private val index: Int,
    private val line: DirectSaleDraftLine,
) : (String) -> Unit {
    override fun invoke(next: String) {
        // The unit price stays raw text; assigning a new copy triggers snapshot observers.
        saleLines[index] = line.copy(unitPriceText = next)
    }
}
