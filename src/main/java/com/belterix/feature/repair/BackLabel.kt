/*
 * Shows the localized back caption, looked up under common.back, as a Text inside a Row.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun RowScope.BackLabel(i18n: BelteRixI18n) {
  Text(i18n.t("common.back"))
}
