/*
 * Bundles an icon, label, subtitle and tap callback for one action.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.vector.ImageVector

@Stable
internal data class WorkAction(
    val icon: ImageVector,
    val label: String,
    val subtitle: String,
    val onTap: () -> Unit,
)
