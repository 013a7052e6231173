/*
 * Renders the report list's empty state as a full-width card with 16dp rounded corners in the
 * scheme's surface color, and fills it with ReportScreenEmptyCardContent.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.BelteRixI18n

internal class ReportScreenEmptyCard(
    private val scheme: ColorScheme,
    private val i18n: BelteRixI18n,
) {
    /**
     * As an operator extension on LazyItemScope, this can only be invoked where a lazy-item
     * receiver is in scope.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // A new content object is built on each recomposition of the card body, using this card's
        // i18n and scheme.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = scheme.surface),
        ) { with(ReportScreenEmptyCardContent(i18n, scheme)) { invoke() } }
    }
}
