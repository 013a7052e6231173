/*
 * Wraps the report error content in a full-width card meant as a lazy list item, handing the load
 * state, the i18n lookup and the mutable request tick on to the inner content unchanged.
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

@Composable
internal fun LazyItemScope.ReportErrorCard(
    scheme: ColorScheme,
    i18n: BelteRixI18n,
    state: ReportLoadState,
    requestTick: MutableIntState,
) {
    // The container takes the scheme's surface colour, so the card matches the theme's surface
    // tone, with 16 dp rounded corners.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = scheme.surface),
    ) {
        ReportErrorCardContent(
            i18n = i18n,
            scheme = scheme,
            state = state,
            requestTick = requestTick,
        )
    }
}
