/*
 * Renders a card shown when vehicle search finds nothing, with a button that hands a plate string
 * to onOpenRegister. Both that string and the button label depend on hasFullPlateQuery: when true
 * the caller's normalizedQuery is sent and shown, otherwise the raw query text, trimmed, is sent
 * and the label is only the register label.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun LazyItemScope.VehicleSearchRegisterCardItem(
    i18n: BelteRixI18n,
    scheme: ColorScheme,
    onOpenRegister: (String) -> Unit,
    hasFullPlateQuery: Boolean,
    normalizedQuery: String,
    query: MutableState<String>,
    config: MobileWorkshopConfig,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = scheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(i18n.t("search.notFound"), color = scheme.onSurface)
            Text(i18n.t("search.openRegister"), color = scheme.onSurfaceVariant)
            // query.value is read inside the click lambda, so it reflects the text at the moment
            // of the click, while hasFullPlateQuery and normalizedQuery are captured at
            // composition.
            Button(
                onClick = {
                    onOpenRegister(
                        if (hasFullPlateQuery) {
                            normalizedQuery
                        } else {
                            // Only surrounding whitespace is removed; e.g. "  ab 12 " is sent as
                            // "ab 12".
                            query.value.trim()
                        },
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label carries the same normalizedQuery the click sends, e.g. registerLabel
                // "Register" with query "AB12" shows "Register: AB12".
                Text(
                    if (hasFullPlateQuery) {
                        "${config.registerLabel}: $normalizedQuery"
                    } else {
                        config.registerLabel
                    },
                )
            }
        }
    }
}
