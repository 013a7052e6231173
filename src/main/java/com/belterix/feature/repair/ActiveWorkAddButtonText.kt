/*
 * Shows the add-work button label, chosen by whether any repair items are already linked.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.belterix.ui.i18n.BelteRixI18n

internal class ActiveWorkAddButtonText(
    private val linkedItems: List<RepairOrderItemUi>,
    private val i18n: BelteRixI18n,
) {
    @Composable fun invoke(
        rowScope: RowScope,
    ) {
        androidx.compose.material3.Text(
            text = if (linkedItems.isEmpty()) {
                i18n.t("activeWork.addWork")
            } else {
                i18n.t("activeWork.addAnother")
            },
        )
    }
}
