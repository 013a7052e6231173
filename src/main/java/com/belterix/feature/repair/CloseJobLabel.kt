/*
 * Renders the localized close-job button text as a composable row-content lambda, using the key
 * vehicle.closeJob and ignoring the RowScope.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.ui.i18n.BelteRixI18n

internal class CloseJobLabel(
  private val i18n: BelteRixI18n,
) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(scope: RowScope) {
    Text(text = i18n.t("vehicle.closeJob"))
  }
}
