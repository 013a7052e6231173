/*
 * Renders the body of a stock-removal dialog card: a part picker, the selected part's available
 * stock, quantity and reason fields, and Cancel and Confirm buttons. Every edit writes straight
 * into the caller's MutableState holders, so the caller owns the form state. Confirm reads those
 * holders back and hands the selected id, the parsed quantity and the reason to onConfirm as they
 * stand.
 */
package com.belterix.feature.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The part is passed apart from partId, so the caller must keep it matched to partId.value for the
 * Available line to show the chosen part.
 */
@Composable
internal fun ColumnScope.UseStockDialogCardContent(
    parts: List<InventoryPartUi>,
    partId: MutableState<String>,
    part: InventoryPartUi?,
    scheme: ColorScheme,
    qty: MutableState<String>,
    reason: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: (String, Int, String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "Use / Remove",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
        // Picking a part only replaces partId; quantity and reason keep what was typed.
        PartSelector(
            title = "Parts",
            selectedId = partId.value,
            parts = parts,
            onPartSelected = { value -> partId.value = value },
        )
        // With no matching part (null), this shows "Available: 0 pcs".
        Text(
            text = "Available: " + (part?.currentStock ?: 0) + " pcs",
            color = scheme.onSurfaceVariant,
        )
        // Quantity stays raw text while typing and is parsed only on Confirm.
        OutlinedTextField(
            value = qty.value,
            onValueChange = { value -> qty.value = value },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Quantity") },
        )
        OutlinedTextField(
            value = reason.value,
            onValueChange = { value -> reason.value = value },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Reason") },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
            ) {
                Text("Cancel")
            }
            // Parsing does not trim: "12" gives 12, "-3" gives -3, and " 5" gives 0.
            Button(
                onClick = {
                    // A quantity that is not a number counts as 0
                    onConfirm(
                        partId.value,
                        qty.value.toIntOrNull() ?: 0,
                        reason.value
                    )
                },
                modifier = Modifier.weight(1f),
            ) {
                Text("Confirm")
            }
        }
    }
}
