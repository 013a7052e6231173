/*
 * Composable label that shows the text looked up under the "vehicle.unitPrice" key through the
 * supplied i18n object.
 */
package com.belterix.feature.repair

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.belterix.ui.i18n.BelteRixI18n

internal class UnitPriceLabel(
    private val i18n: BelteRixI18n
) {
    @Composable
    operator fun invoke() {
        Text(
            text = i18n.t("vehicle.unitPrice"),
            modifier = Modifier
        )
    }
}
