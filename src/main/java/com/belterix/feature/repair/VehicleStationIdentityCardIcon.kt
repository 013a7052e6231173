/*
 * Draws the filled info icon, described as vehicle info for accessibility and tinted with the
 * onSurfaceVariant color of the scheme given at construction.
 */
package com.belterix.feature.repair

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class VehicleStationIdentityCardIcon(
    private val scheme: ColorScheme,
) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.Info, "Vehicle info", tint = scheme.onSurfaceVariant)
    }
}
