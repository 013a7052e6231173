/*
 * Bundles the icon, title, two accent colors and row list that make up one settings section.
 */
package com.belterix.feature.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class SettingsSectionUi(
    val icon: ImageVector,
    val title: String,
    val accent: Color,
    val accentBg: Color,
    val rows: List<SettingsRowUi>,
)
