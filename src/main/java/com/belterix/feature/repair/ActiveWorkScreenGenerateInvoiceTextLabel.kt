/*
 * Uses the same key as ActiveWorkScreenGenerateInvoiceLabel, so both show identical text, and
 * changing one key leaves the other caption unchanged.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belterix.ui.i18n.BelteRixI18n

internal class ActiveWorkScreenGenerateInvoiceTextLabel(private val i18n: BelteRixI18n) {
    @Composable
    operator fun RowScope.invoke() {
        Text(i18n.t("vehicle.generateInvoice"))
    }
}
