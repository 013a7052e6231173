/*
 * Renders one tappable card per inventory part for a picker list, with the part's details on the
 * left and its price on the right.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belterix.feature.inventory.InventoryPartUi

/** One part of the direct sale's picker: name, SKU, stock and price; a tap picks it. */
@Composable
internal fun PartPickerRow(part: InventoryPartUi, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Column(modifier = Modifier.weight(1f)) {
                Text(part.name, style = MaterialTheme.typography.titleSmall)
                // A null SKU is dropped by listOfNotNull, leaving only the stock; e.g. SKU "BP-01"
                // with 12 in stock shows "BP-01 · 12 pcs". The "pcs" suffix is fixed text and is
                // not translated.
                Text(listOfNotNull(part.sku, "${part.currentStock} pcs").joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The price is shown exactly as the string the part carries; no formatting or currency
            // is added here.
            Text(part.unitPrice)
        }
    }
}
