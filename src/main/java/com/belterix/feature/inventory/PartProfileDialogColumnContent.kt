/*
 * Builds the body of a part profile dialog inside the caller's ColumnScope. It lays out the part
 * name, then three elevated cards for stock and price, stock actions and recent activity, and then
 * a right-aligned Close button. The function holds no state and makes no permission decisions of
 * its own. It passes canSeeCost, canManageStock, lastBuy, recent and the add and return callbacks
 * down to the child cards unchanged. Here, onDismiss is wired only to the Close button.
 */
package com.belterix.feature.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belterix.ui.theme.BelteRixThemeExtras

@Composable
internal fun ColumnScope.PartProfileDialogColumnContent(
    part: InventoryPartUi,
    scheme: ColorScheme,
    onDismiss: () -> Unit,
    canSeeCost: Boolean,
    lastBuy: String,
    canManageStock: Boolean,
    onAdd: () -> Unit,
    onReturn: () -> Unit,
    recent: List<InventoryTransactionUi>,
) {
    // spacedBy puts 10dp between neighbouring children only, so there is no extra gap above the
    // title or below the Close button.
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
        // Only this card sets a 10dp rounded shape, while the two cards below keep the Card
        // default shape.
        Card(
            colors = CardDefaults.cardColors(
                containerColor = BelteRixThemeExtras.colors.surfaceElevated,
            ),
            shape = RoundedCornerShape(10.dp),
        ) {
            PartStockAndPriceCard(
                canSeeCost = canSeeCost,
                scheme = scheme,
                part = part,
                lastBuy = lastBuy,
            )
        }
        Card(
            colors = CardDefaults.cardColors(
                containerColor = BelteRixThemeExtras.colors.surfaceElevated,
            ),
        ) {
            PartStockActionsCard(
                canManageStock = canManageStock,
                onAdd = onAdd,
                scheme = scheme,
                onReturn = onReturn,
            )
        }
        Card(
            colors = CardDefaults.cardColors(
                containerColor = BelteRixThemeExtras.colors.surfaceElevated,
            ),
        ) {
            PartRecentActivityCard(recent = recent, scheme = scheme)
        }
        // align works here because this lambda runs in the inner Column's scope, so End means the
        // right edge of the padded inner column.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End), content = { Text("Close") })
    }
}
