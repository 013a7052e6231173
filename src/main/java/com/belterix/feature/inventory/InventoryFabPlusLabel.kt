/*
 * Draws a "+" label in the passed scheme's onPrimary color, using the theme's headlineSmall text
 * style.
 */
package com.belterix.feature.inventory

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun InventoryFabPlusLabel(scheme: ColorScheme) {
    Text(
        text = "+",
        color = scheme.onPrimary,
        style = MaterialTheme.typography.headlineSmall
    )
}
