/*
 * Draws the report screen's heading as a lazy-list item. It uses the translated report title in
 * large title typography, semibold, coloured with the scheme's onBackground colour so it contrasts
 * with the screen background.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.belterix.ui.i18n.BelteRixI18n

internal class ReportTitleContent(
    private val i18n: BelteRixI18n,
    private val scheme: ColorScheme,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = i18n.t("report.title"),
            style = MaterialTheme.typography.titleLarge,
            color = scheme.onBackground,
            fontWeight = FontWeight.SemiBold,
        )
    }

}
