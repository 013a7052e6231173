/*
 * Shows the localized caption marking the VIN field as optional.
 */
package com.belterix.feature.repair

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.ui.i18n.BelteRixI18n

@Composable
private fun VinOptionalLabel(i18n: BelteRixI18n) {
  Text(i18n.t("register.vinOptional"))
}
