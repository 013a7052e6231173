/*
 * Adds one lazy list item holding a low stock label and part rows. It reads the shared search text
 * to decide whether to show anything. A tap writes the part's id into one of two caller-owned
 * states, and those states decide which part is selected or gets quick actions.
 */
package com.belterix.feature.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shows at most three low stock parts while no search text is entered.
internal fun LazyListScope.InventoryLowStockSection(
    scheme: ColorScheme,
    canSeeCost: Boolean,
    canManageStock: Boolean,
    searchState: MutableState<String>,
    displayLowStock: List<InventoryPartUi>,
    selectedPartId: MutableState<String?>,
    quickActionsPartId: MutableState<String?>,
) {
    // The item is always added, even while a search is typed; it then renders nothing instead of
    // leaving the list.
    item {
        // isBlank counts whitespace-only text as empty, so "  " still shows the section.
        if (searchState.value.isBlank()) {
            SectionLabel("LOW STOCK")
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (displayLowStock.isNotEmpty()) {
                    // With five low stock parts, the first three in the given order appear, so the
                    // caller's ordering decides which ones.
                    displayLowStock.take(3).forEach {
                        // Each row's lambdas capture that row's part, so a tap sets selectedPartId
                        // and a long press sets quickActionsPartId to its id.
                        PartRow(it, canSeeCost, canManageStock, onClick = { selectedPartId.value = it.id }, onLongPress = { quickActionsPartId.value = it.id })
                    }
                } else {
                    Text("No low stock parts", modifier = Modifier.padding(12.dp), color = scheme.onSurface)
                }
            }
        }
    }
}
