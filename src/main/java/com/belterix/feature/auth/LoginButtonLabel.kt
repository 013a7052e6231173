/*
 * Renders the sign-in button text in white SemiBold titleMedium, choosing the translation key from
 * the shared loading flag so the label switches while a request runs.
 */
package com.belterix.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.belterix.ui.i18n.BelteRixI18n

internal class LoginButtonLabel(
    private val i18n: BelteRixI18n,
    private val isLoadingState: MutableState<Boolean>,
) {
    /**
     * As a RowScope extension it fits a button's row content lambda; callers need a RowScope
     * receiver to invoke it.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = i18n.t(if (isLoadingState.value) "login.signingIn" else "login.signIn"),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
