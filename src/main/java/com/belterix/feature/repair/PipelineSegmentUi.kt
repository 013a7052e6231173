/*
 * Describes one labeled pipeline segment, with its count, icon, and Compose background and
 * foreground colors.
 */
package com.belterix.feature.repair

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class PipelineSegmentUi(
    val label: String,
    val count: Int,
    val background: Color,
    val foreground: Color,
    val icon: ImageVector
)
