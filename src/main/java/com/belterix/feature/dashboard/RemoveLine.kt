/*
 * Removes whatever line sits at the index captured when this was built.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RemoveLine(
    private val saleLines: SnapshotStateList<DirectSaleDraftLine>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        saleLines.removeAt(index)
    }
}
