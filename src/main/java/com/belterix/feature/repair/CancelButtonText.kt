/*
 * Builds the row content for a cancel button, showing the localized common cancel label as its
 * text.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belterix.ui.i18n.BelteRixI18n

internal fun cancelButtonText(
    i18n: BelteRixI18n,
): @Composable RowScope.() -> Unit = {
    Text(i18n.t("common.cancel"))
}
