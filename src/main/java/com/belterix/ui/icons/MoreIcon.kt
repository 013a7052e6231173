package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon for the "More" entry — a 2×2 grid of squares.
 */
private val MoreIcon: ImageVector.Builder.() -> Unit = { strokePath(MoreIconPath) }
