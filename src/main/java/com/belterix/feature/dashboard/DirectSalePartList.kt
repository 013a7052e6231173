/*
 * Builds the picker's lazy list of filtered parts, with one item per part. The key and content
 * type come from index-based adapters over the same list, and DirectSaleItemContent renders each
 * item.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.belterix.feature.inventory.InventoryPartUi

internal class DirectSalePartList(
    private val filteredParts: List<InventoryPartUi>,
    private val saleLines: SnapshotStateList<DirectSaleDraftLine>,
    private val message: MutableState<String?>,
    private val partPickerOpen: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Both adapters wrap filteredParts, the same list that count is taken from, so each index
        // resolves to the part its row shows.
        lazyListScope.items(
            count = filteredParts.size,
            key = DirectSaleItemKey(DirectSalePartKey, filteredParts),
            contentType = DirectSaleContentType(DirectSaleItemNoContentType, filteredParts),
        ) { index ->
            DirectSaleItemContent(filteredParts, index, saleLines, message, partPickerOpen)
        }
    }
}
