package com.belterix.feature.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One quick-action card on HomeScreen.
 */
internal data class PrimaryActionCardUi(
    val icon: ImageVector,
    val title: String,
    val iconTint: Color,
    val gradient: List<Color>,
    val onTap: () -> Unit,
)
