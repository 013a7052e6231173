/*
 * Wraps the report's custom-range controls in a full-width card with 16 dp corners on the scheme's
 * surface color. The class only holds references to the caller's shared states: the preset, the
 * page, the request tick and the from and to dates. It passes them unchanged to
 * ReportScreenCustomRangeContent, so any write made there lands in the same state objects the
 * caller reads.
 */
package com.belterix.feature.dashboard

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.BelteRixI18n
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Report list item: a full-width rounded card on the surface color that holds the report
 * range controls.
 */
internal class ReportCustomRangeCard(
    private val scheme: ColorScheme,
    private val i18n: BelteRixI18n,
    private val selectedPreset: MutableState<ReportRangePreset>,
    private val currentPage: MutableIntState,
    private val requestTick: MutableIntState,
    private val customFrom: MutableState<LocalDate>,
    private val context: Context,
    private val formatter: DateTimeFormatter,
    private val customTo: MutableState<LocalDate>,
) {
    /**
     * Declared as an extension on LazyItemScope so it can be called inside a lazy list item block,
     * though the body uses nothing from that scope.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = scheme.surface),
        ) {
            // Every argument is named, so customTo can be passed next to customFrom even though
            // the constructor declares it last.
            ReportScreenCustomRangeContent(
                i18n = i18n,
                scheme = scheme,
                selectedPreset = selectedPreset,
                currentPage = currentPage,
                requestTick = requestTick,
                customFrom = customFrom,
                customTo = customTo,
                context = context,
                formatter = formatter,
            )
        }
    }
}
