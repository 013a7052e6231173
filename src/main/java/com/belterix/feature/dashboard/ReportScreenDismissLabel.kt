/*
 * Supplies the content for a dismiss button: called in the button's RowScope, it shows the text
 * found under the "common.dismiss" key.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belterix.ui.i18n.BelteRixI18n

/**
 * Button content showing the localized dismiss label.
 */
internal class ReportScreenDismissLabel(
    private val i18n: BelteRixI18n,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(i18n.t("common.dismiss"))
    }
}
