package com.belterix.feature.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A freshly created onTap lambda makes otherwise identical instances compare
 * unequal.
 */
internal data class SecondaryActionUi(
    val icon: ImageVector, val title: String, val iconTint: Color, val iconBackground: Color, val onTap: () -> Unit
)
