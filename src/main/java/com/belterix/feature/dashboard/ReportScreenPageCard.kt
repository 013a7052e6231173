/*
 * Wraps the report's paging controls in a full-width card with 16dp corners in the surface color,
 * and passes every constructor value unchanged to ReportScreenPageCardContent. currentPage and
 * requestTick are MutableIntState holders owned by whoever builds this card, so the content gets
 * the caller's live state objects rather than snapshot numbers.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.BelteRixI18n

internal class ReportScreenPageCard(
    private val scheme: ColorScheme,
    private val i18n: BelteRixI18n,
    private val state: ReportLoadState,
    private val canGoPrevious: Boolean,
    private val currentPage: MutableIntState,
    private val requestTick: MutableIntState,
    private val canGoNext: Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = scheme.surface),
        ) {
            // The argument order differs from this constructor's order, with scheme moved after
            // state to match ReportScreenPageCardContent's parameter list.
            with(ReportScreenPageCardContent(i18n, state, scheme, canGoPrevious, currentPage, requestTick, canGoNext)) { invoke() }
        }
    }
}
