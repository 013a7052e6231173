/*
 * Supplies the labor form's save button content, reading the shared active-action state so the
 * label becomes a saving text while "add-labor" runs.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n

internal fun laborSaveButtonText(
    i18n: BelteRixI18n,
    activeActionState: MutableState<String?>,
): @Composable RowScope.() -> Unit = {
    Text(
        if (activeActionState.value == "add-labor") i18n.t("register.saving") else i18n.t("common.save"),
    )
}
