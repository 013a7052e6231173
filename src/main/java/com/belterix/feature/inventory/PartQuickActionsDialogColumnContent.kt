/*
 * Builds a short action menu for one part inside the caller's ColumnScope. It shows the part name
 * as a title and a details action that is always present. It also shows two stock actions gated by
 * canManageStock, and a right-aligned Close button wired to onDismiss.
 */
package com.belterix.feature.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.PartQuickActionsDialogColumnContent(
    part: InventoryPartUi,
    scheme: ColorScheme,
    onViewDetails: () -> Unit,
    canManageStock: Boolean,
    onAddStock: () -> Unit,
    onReturnStock: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            part.name,
            color = scheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
        ActionLine("View Parts Detail", onViewDetails)
        // When canManageStock is false, both stock lines are left out of composition, so only the
        // details line and Close remain.
        if (canManageStock) {
            ActionLine("Add Stock", onAddStock)
            ActionLine("Return Stock", onReturnStock)
        }
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End), content = { Text("Close") })
    }
}
