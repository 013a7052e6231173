/*
 * Shows two equal-width stat cards side by side, with the finished-job count and the total billed
 * amount from a successful report load.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun LazyItemScope.ReportTotalsRow(
    i18n: BelteRixI18n,
    state: ReportLoadState,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Precondition: state must be ReportLoadState.Success or this cast throws; the cast also
        // smart-casts state for the card below.
        ReportStatCard(
            label = i18n.t("report.jobsFinished"),
            value = (state as ReportLoadState.Success).data.jobsFinished.toString(),
            modifier = Modifier.weight(1f),
        )
        // %,.0f rounds and groups thousands, so in an English locale 1234567.8 shows as BDT
        // 1,234,568.
        ReportStatCard(
            label = i18n.t("report.totalBilled"),
            value = "BDT ${"%,.0f".format(state.data.totalBilled)}",
            modifier = Modifier.weight(1f),
        )
    }
}
