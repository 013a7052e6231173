/*
 * Renders a text button that flips the shared password-visibility flag and labels itself hide or
 * show to match its current value.
 */
package com.belterix.feature.auth

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.theme.BelteRixExtendedColors

internal class PasswordVisibilityToggle(
    private val i18n: BelteRixI18n,
    private val extras: BelteRixExtendedColors,
    private val passwordVisibleState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Keyed on the state object, remember keeps the same click lambda across recompositions
        // until a different state is passed in.
        TextButton(
            onClick = remember(passwordVisibleState) {
                { passwordVisibleState.value = !passwordVisibleState.value }
            },
        ) {
            Text(
                text = i18n.t(if (passwordVisibleState.value) "login.hide" else "login.show"),
                color = extras.textMuted,
            )
        }
    }
}
