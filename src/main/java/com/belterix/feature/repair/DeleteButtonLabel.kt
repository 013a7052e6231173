/*
 * Shows a delete label whose text switches to a fixed progress string while activeAction holds the
 * delete-item key.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun RowScope.DeleteButtonLabel(i18n: BelteRixI18n, activeAction: MutableState<String?>) {
    Text(if (activeAction.value == "delete-item") "Deleting..." else i18n.t("common.delete"))
}
