/*
 * Keys lazy-list items by part id, so rows keep their identity when filtering reorders them.
 */
package com.belterix.feature.dashboard

import com.belterix.feature.inventory.InventoryPartUi

internal object DirectSalePartKey : (InventoryPartUi) -> Any {
    override fun invoke(part: InventoryPartUi): Any = part.id
}
