/*
 * Composable label for a button row whose text follows the shared saving flag, so it shows the
 * saving text while a save is in progress.
 */
package com.belterix.feature.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class SaveButtonLabel(
    private val i18n: com.belterix.ui.i18n.BelteRixI18n,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
) {
    /**
     * Reading saving.value inside the composable makes the label recompose whenever the flag
     * flips.
     */
    @Composable
    operator fun androidx.compose.foundation.layout.RowScope.invoke() = Text(
        text = i18n.t(if (saving.value) "businessProfile.saving" else "businessProfile.save"),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
