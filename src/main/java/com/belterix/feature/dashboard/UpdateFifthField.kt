package com.belterix.feature.dashboard

import androidx.compose.runtime.snapshots.SnapshotStateList

private class UpdateFifthField(
    private val saleLines: SnapshotStateList<DirectSaleDraftLine>,
    private val index: Int,
    private val line: DirectSaleDraftLine,
) : (String) -> Unit {
    override fun invoke(next: String) {
        // The VAT rate stays raw text; assigning a new copy triggers snapshot observers.
        saleLines[index] = line.copy(vatRateText = next)
    }
}
