/*
 * Carries a tile's Compose icon, title and onTap callback; subtitle is nullable and highlighting
 * defaults off.
 */
package com.belterix.feature.repair

import androidx.compose.ui.graphics.vector.ImageVector

internal data class VehicleActionTile(
    val icon: ImageVector,
    val title: String,
    val subtitle: String? = null,
    val onTap: () -> Unit,
    val highlighted: Boolean = false,
)
