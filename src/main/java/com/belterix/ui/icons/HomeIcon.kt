package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon for the home entry — a simple house outline.
 */
private val HomeIcon: ImageVector.Builder.() -> Unit = { strokePath(HomeIconPath) }
