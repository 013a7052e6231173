package com.belterix.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color roles that Material's ColorScheme lacks; BelteRixTheme supplies one light and one dark
 * set.
 */
data class BelteRixExtendedColors(
    val success: Color,
    val warning: Color,
    val danger: Color,
    val info: Color,
    val textMuted: Color,
    val surfaceElevated: Color,
    val lowStockChipBackground: Color,
    val lowStockChipForeground: Color,
    val okChipBackground: Color,
    val okChipForeground: Color,
)
