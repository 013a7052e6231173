/*
 * Renders the body of a part picker: a title, a search field, a card listing parts, and a Cancel
 * button. The search text lives in a caller-owned MutableState that the field writes on each
 * keystroke. This composable never filters anything itself; the caller reads the query, builds the
 * filtered list and passes it back in, so each edit recomposes with a new list. A chosen part's id
 * goes out through onSelect, and cancelling goes out through onDismiss.
 */
package com.belterix.feature.inventory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belterix.ui.theme.BelteRixExtendedColors

/**
 * The colour values come from both scheme and extras, so the caller decides which theme palettes
 * apply.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PartPickerContent(
    scheme: ColorScheme,
    title: String,
    query: MutableState<String>,
    filtered: List<InventoryPartUi>,
    extras: BelteRixExtendedColors,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = scheme.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
        // The field writes the shared query directly, so whoever holds that state must derive
        // filtered from it, or typing will not change the list.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search") },
            trailingIcon = {
                Icon(
                    Icons.Outlined.Search,
                    contentDescription = null,
                    tint = scheme.onSurfaceVariant,
                    modifier = Modifier.size(20.dp),
                )
            },
            singleLine = true,
        )
        Card(colors = CardDefaults.cardColors(containerColor = extras.surfaceElevated)) {
            Column {
                // An empty list, for example a query that matches no part, shows a placeholder
                // line instead of rows.
                if (filtered.isEmpty()) {
                    Text(
                        "No parts found",
                        color = scheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Every row is composed at once inside a plain Column rather than a lazy list,
                    // so composition cost grows with the length of filtered.
                    filtered.forEach { p ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(p.id) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // weight(1f) gives the text column the width left over after the
                            // button, so long names and SKUs are cut with an ellipsis.
                            Column(Modifier.weight(1f)) {
                                Text(p.name, color = scheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(
                                    p.sku.orEmpty(),
                                    color = scheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            TextButton(onClick = { onSelect(p.id) }) { Text("Select") }
                        }
                        // A divider follows every row, the last one included.
                        HorizontalDivider(color = scheme.outline.copy(alpha = 0.35f))
                    }
                }
            }
        }
        // Cancel only reports through onDismiss and does not touch query.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Cancel") }
    }
}
