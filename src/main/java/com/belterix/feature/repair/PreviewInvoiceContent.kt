/*
 * Returns a row-scoped composable lambda showing one Text with the translated
 * activeWork.previewInvoice label as slot content.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.ui.i18n.BelteRixI18n

internal fun PreviewInvoiceContent(
    i18n: BelteRixI18n,
): @Composable RowScope.() -> Unit = {
    Text(i18n.t("activeWork.previewInvoice"))
}
