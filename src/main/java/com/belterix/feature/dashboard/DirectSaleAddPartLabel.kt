/*
 * Shows the add-part button text, switching to "Add Another Part" once the draft sale has any
 * line.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun RowScope.DirectSaleAddPartLabel(saleLines: SnapshotStateList<DirectSaleDraftLine>) {
    Text(if (saleLines.isEmpty()) "Add Part" else "Add Another Part")
}
