/*
 * Shows the localized customers.empty message as a single lazy list item, tinted with the colour
 * scheme's onSurfaceVariant colour.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belterix.ui.i18n.BelteRixI18n

internal class CustomersEmptyText(
    private val i18n: BelteRixI18n,
    private val scheme: ColorScheme,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(i18n.t("customers.empty"), color = scheme.onSurfaceVariant)
    }
}
