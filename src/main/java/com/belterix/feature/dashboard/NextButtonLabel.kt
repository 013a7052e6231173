/*
 * Renders the localized label for a next-page button, looked up under the report.next key.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun RowScope.NextButtonLabel(i18n: BelteRixI18n) {
    Text(i18n.t("report.next"))
}
