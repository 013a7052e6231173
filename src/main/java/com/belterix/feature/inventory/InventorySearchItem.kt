/*
 * Renders the single-line search field bound to the same search text that InventoryLowStockSection
 * checks. Each edit writes the whole new text into searchState, and the field shows only what that
 * state holds.
 */
package com.belterix.feature.inventory

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.belterix.ui.icons.GarageLineIcons

@Composable
internal fun InventorySearchItem(
    scheme: ColorScheme,
    searchState: MutableState<String>,
) {
    // The text stays in sync only through searchState; if onValueChange stopped writing back,
    // typed characters would not appear. The trailing icon has no content description and no click
    // handler.
    OutlinedTextField(
        value = searchState.value,
        onValueChange = { searchState.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Search parts") },
        trailingIcon = { Icon(GarageLineIcons.Search, contentDescription = null, tint = scheme.onSurfaceVariant) },
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = scheme.onSurface),
    )
}
