/*
 * Draws the search glyph from the shared icon set, tinted with the scheme's on-surface-variant
 * colour, and gives it no content description.
 */
package com.belterix.feature.inventory

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.belterix.ui.icons.GarageLineIcons

/**
 * Search icon for [ReturnStockDialog].
 */
@Composable
internal fun ReturnStockSearchIcon(scheme: ColorScheme) {
    Icon(
        imageVector = GarageLineIcons.Search,
        contentDescription = null,
        tint = scheme.onSurfaceVariant,
    )
}
