/*
 * Renders a row label that shows the confirm-selection caption, or the saving caption while the
 * shared submitting flag is true, and recomposes when the flag flips.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n

internal class ConfirmSelectionLabel(
    private val i18n: BelteRixI18n,
    private val submitting: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(i18n.t(if (submitting.value) "register.saving" else "vehicle.confirmSelection"))
    }
}
