/*
 * Pairs a stock status label with its background and foreground colours.
 */
package com.belterix.feature.inventory

import androidx.compose.ui.graphics.Color

internal data class PartStockStatus(val label: String, val bg: Color, val fg: Color)
