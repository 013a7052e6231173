/*
 * Describes one settings row as data, carrying its tap handler as a lambda.
 */
package com.belterix.feature.dashboard

import androidx.compose.ui.graphics.vector.ImageVector

internal data class SettingsRowUi(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val value: String? = null,
    val destructive: Boolean = false,
    val onTap: () -> Unit,
)
