/*
 * Bundles a status label with the three colors used to draw it.
 */
package com.belterix.feature.dashboard

import androidx.compose.ui.graphics.Color

internal data class DashboardStatusUi(
    val label: String,
    val foreground: Color,
    val background: Color,
    val progressColor: Color,
)
