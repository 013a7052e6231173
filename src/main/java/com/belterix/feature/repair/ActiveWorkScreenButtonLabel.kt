/*
 * Shows the save button's text, switching to the saving label while the add-part action marks
 * itself active through the shared state.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

import com.belterix.ui.i18n.BelteRixI18n

internal class ActiveWorkScreenButtonLabel(
    private val i18n: BelteRixI18n,
    private val activeActionState: MutableState<String?>,
) {
    private val activeAction by activeActionState

    @Composable
    operator fun RowScope.invoke() {
        // Only the "add-part" value counts as saving; any other active action keeps the save
        // label.
        val saving = activeAction == "add-part"
        Text(if (saving) i18n.t("register.saving") else i18n.t("common.save"))
    }
}
