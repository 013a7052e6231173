/*
 * Draws the translated print/share PDF button label; SharePdfIntent reuses the same key as its
 * chooser title.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.ui.i18n.BelteRixI18n

class PrintSharePdfButtonText(private val i18n: BelteRixI18n) {
    @Composable
    operator fun RowScope.invoke()  {
        Text(i18n.t("activeWork.printSharePdf"))
    }
}
