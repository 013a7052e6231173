/*
 * Lays out the add-stock dialog body: a title, a part picker, quantity and unit cost fields, and
 * Cancel and Confirm buttons. The caller supplies the three MutableState objects, which are shared
 * with small handler classes. The field handlers write raw text into them, and picking a part
 * writes the id and a prefilled cost. The Confirm handler reads all three only when it is clicked,
 * so nothing is parsed while the user types.
 */
package com.belterix.feature.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AddStockDialogContent(
    private val parts: List<InventoryPartUi>,
    private val qty: MutableState<String>,
    private val unitCost: MutableState<String>,
    private val partId: MutableState<String>,
    private val onDismiss: Function0<Unit>,
    private val onConfirm: Function3<String, Int?, Double?, Unit>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "Add Stock",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            // Picking a part replaces any unit cost already typed with that part's average cost.
            PartSelector(
                title = "Parts",
                selectedId = partId.value,
                parts = parts,
                onPartSelected = AddStockPartSelected(parts, partId, unitCost)
            )
            // The handler is keyed on the state object, so it is rebuilt only if a different state
            // is passed in.
            OutlinedTextField(
                value = qty.value,
                onValueChange = remember(qty) { AddStockQtyChanged(qty) },
                label = { Text("Qty") },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = unitCost.value,
                onValueChange = remember(unitCost) { AddStockUnitCostChanged(unitCost) },
                label = { Text("Unit Cost") },
                modifier = Modifier.fillMaxWidth()
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Cancel calls onDismiss directly and does not clear the fields here.
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("Cancel") }
                Button(
                    onClick = remember(onConfirm, partId, qty, unitCost) {
                        AddStockConfirmClick(onConfirm, partId, qty, unitCost)
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("Confirm") }
            }
        }
    }
}
