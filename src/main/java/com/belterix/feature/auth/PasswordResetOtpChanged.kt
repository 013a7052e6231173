/*
 * Text-change callback storing the typed one-time code; the submit action trims it before use.
 */
package com.belterix.feature.auth

import androidx.compose.runtime.MutableState

internal class PasswordResetOtpChanged(
    private val otpCode: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        otpCode.value = text
    }
}
