/*
 * Text-change callback storing the new password exactly as typed; submit passes it on untrimmed.
 */
package com.belterix.feature.auth

import androidx.compose.runtime.MutableState

internal class PasswordResetNewPasswordChanged(
    private val newPassword: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        newPassword.value = text
    }
}
