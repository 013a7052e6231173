package com.belterix.feature.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class SaveButtonLabel(
    private val i18n: com.belterix.ui.i18n.BelteRixI18n,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
) : (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    /**
     * Reading the saving flag during composition makes the label switch text whenever the flag
     * changes.
     */
    @Composable
    override fun invoke(buttonScope: androidx.compose.foundation.layout.RowScope) = Text(
        text = i18n.t(if (saving.value) "businessProfile.saving" else "businessProfile.save"),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
