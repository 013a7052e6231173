/*
 * Shows the text that i18n.t returns for report.noJobs, padded 16dp and colored onSurfaceVariant,
 * as the empty card's body.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.BelteRixI18n

internal class ReportScreenEmptyCardContent(
    private val i18n: BelteRixI18n,
    private val scheme: ColorScheme,
) {
    /**
     * The ColumnScope receiver comes from the calling Card body, and the text does not use it.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text(i18n.t("report.noJobs"), modifier = Modifier.padding(16.dp), color = scheme.onSurfaceVariant)
    }
}
