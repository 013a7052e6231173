package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belterix.ui.i18n.BelteRixI18n

// Button content that shows the localized target status of a transition.
internal class StatusTransitionLabel(
    private val option: RepairTransitionUi,
    private val i18n: BelteRixI18n,
) {
    /**
     * Uses vehicleLocalizedStatus, the same mapping as the status-updated message, so the button
     * and confirmation match.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(friendlyRepairStatus(option.toStatus))
    }
}
