/*
 * Picks the submit button caption: saving while busy, continue on step 0, else the configured
 * register label.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n

@Composable
private fun RowScope.SubmitLabel(
  i18n: BelteRixI18n,
  config: MobileWorkshopConfig,
  busy: MutableState<Boolean>,
  step: MutableIntState,
) {
  // Busy is checked first, so the saving text shows on any step.
  Text(if (busy.value) i18n.t("register.saving") else if (step.intValue == 0) i18n.t("common.continue") else config.registerLabel)
}
