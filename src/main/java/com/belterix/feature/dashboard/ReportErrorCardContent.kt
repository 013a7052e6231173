/*
 * Draws the body of the report error card: a fixed headline, the failure message when there is
 * one, and a retry button that changes the shared requestTick holder.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.BelteRixI18n

/** Shown only when a load failed with nothing cached; retry bumps the tick, which reruns the same load. */
@Composable
internal fun ReportErrorCardContent(
    i18n: BelteRixI18n,
    scheme: ColorScheme,
    state: ReportLoadState,
    requestTick: MutableIntState,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The headline always shows; the detail line below appears only for an Error state, so any
        // other state shows just the headline and the button.
        Text(
            text = i18n.t("report.unavailable"),
            color = scheme.error,
            fontWeight = FontWeight.SemiBold,
        )
        (state as? ReportLoadState.Error)?.let { Text(text = it.message, color = scheme.onSurfaceVariant) }
        // Each tap adds one to the shared holder, so every press gives a value different from all
        // earlier ones, and the owner of the holder sees the change.
        Button(onClick = { requestTick.intValue += 1 }) { Text(i18n.t("common.retry")) }
    }
}
