/*
 * Renders the localized deliver-and-close button text as a composable row-content lambda, using
 * the key activeWork.deliverAndClose and ignoring the RowScope receiver.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.ui.i18n.BelteRixI18n

internal class DeliverAndCloseLabel(
  private val i18n: BelteRixI18n,
) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(scope: RowScope) {
    Text(text = i18n.t("activeWork.deliverAndClose"))
  }
}
