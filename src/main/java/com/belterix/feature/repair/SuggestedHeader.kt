/*
 * Section heading for suggested results. It shows the localized "search.suggested" text in the
 * scheme's onSurfaceVariant color with the theme's titleMedium style.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun LazyItemScope.SuggestedHeader(
    i18n: BelteRixI18n,
    scheme: androidx.compose.material3.ColorScheme,
) {
    Text(text = i18n.t("search.suggested"), color = scheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
}
