package com.belterix.feature.dashboard

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SaleLineQuantityChanged(
    private val saleLines: SnapshotStateList<DirectSaleDraftLine>,
    private val index: Int,
    private val line: DirectSaleDraftLine,
) : (String) -> Unit {
    override fun invoke(next: String) {
        // Keeps the raw quantity text unparsed; assigning a new copy makes the snapshot list notify
        // readers.
        saleLines[index] = line.copy(quantityText = next)
    }
}
