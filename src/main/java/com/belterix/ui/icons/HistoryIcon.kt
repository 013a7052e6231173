package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** Icon for the history entry — a clock face with a counter-clockwise
 *  arrow on its rim. */
private val HistoryIcon: ImageVector.Builder.() -> Unit = { strokePath(HistoryIconPath) }
