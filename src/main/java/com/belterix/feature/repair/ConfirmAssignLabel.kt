/*
 * Shows the localized confirm-assign text inside a row, such as a button's content.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belterix.ui.i18n.BelteRixI18n

@Composable
private fun RowScope.ConfirmAssignLabel(i18n: BelteRixI18n) {
    Text(i18n.t("vehicle.confirmAssign"))
}
