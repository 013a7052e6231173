package com.belterix.feature.dashboard

import androidx.compose.ui.graphics.Color

/**
 * Fixed dashboard accents that do not follow the light or dark palette.
 */
internal object BelteRixDashboardTheme {
    // Same amber as the due payment tab in ShellNavigationBar.
    val WarningChipFg = Color(0xFFB54708)
}
