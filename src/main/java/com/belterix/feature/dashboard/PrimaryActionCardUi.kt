package com.belterix.feature.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in this file can build a card.
 */
private data class PrimaryActionCardUi(
    val icon: ImageVector,
    val title: String,
    val iconTint: Color,
    val gradient: List<Color>,
    val onTap: () -> Unit,
)
