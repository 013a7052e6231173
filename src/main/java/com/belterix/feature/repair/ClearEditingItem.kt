/*
 * Click handler that ends item editing by setting the shared editing-item state back to null.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

internal class ClearEditingItem(
    private val editingItemState: MutableState<RepairOrderItemUi?>,
) : () -> Unit {
    override fun invoke() {
        editingItemState.value = null
    }
}
