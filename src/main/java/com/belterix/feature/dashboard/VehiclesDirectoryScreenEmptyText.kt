/*
 * Shows the translated "vehicles.empty" message in the scheme's onSurfaceVariant color.
 */
package com.belterix.feature.dashboard

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun VehiclesDirectoryScreenEmptyText(
    i18n: BelteRixI18n,
    scheme: ColorScheme,
) {
    Text(
        text = i18n.t("vehicles.empty"),
        color = scheme.onSurfaceVariant,
    )
}
