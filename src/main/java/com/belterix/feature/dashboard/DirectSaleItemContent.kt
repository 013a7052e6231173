/*
 * Renders one lazy-list row for the part at index. It passes PartPickerRow an AddPartToSaleAction
 * bound to that part, so a tap adds it to the shared draft lines and closes the picker.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.belterix.feature.inventory.InventoryPartUi

@Composable
internal fun LazyItemScope.DirectSaleItemContent(
    items: List<InventoryPartUi>,
    index: Int,
    saleLines: SnapshotStateList<DirectSaleDraftLine>,
    message: MutableState<String?>,
    partPickerOpen: MutableState<Boolean>,
) {
    val part = items[index]
    PartPickerRow(part, AddPartToSaleAction(saleLines, part, message, partPickerOpen))
}
