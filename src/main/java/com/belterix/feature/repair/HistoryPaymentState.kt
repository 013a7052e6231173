/*
 * Pairs a payment key with badge colors and maps the key to a translated label.
 */
package com.belterix.feature.repair

import androidx.compose.ui.graphics.Color
import com.belterix.ui.i18n.BelteRixI18n

internal data class HistoryPaymentState(
    val key: String,
    val background: Color,
    val foreground: Color
) {
    /**
     * Only PAID and PARTIAL have their own labels; any other key shows the due badge.
     */
    fun label(i18n: BelteRixI18n): String {
        return when (key) {
            "PAID" -> i18n.t("vehicle.paidBadge")
            "PARTIAL" -> i18n.t("vehicle.partialBadge", "PARTIAL")
            else -> i18n.t("vehicle.dueBadge")
        }
    }
}
