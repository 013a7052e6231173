/*
 * Shows the caption translated under the vehicle.generateInvoice key, placed inside row content
 * such as a button's.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belterix.ui.i18n.BelteRixI18n

internal class ActiveWorkScreenGenerateInvoiceLabel(private val i18n: BelteRixI18n) {
    @Composable
    operator fun RowScope.invoke() {
        Text(i18n.t("vehicle.generateInvoice"))
    }
}
