/*
 * Text-change callback that stores the raw email text; trimming happens when requests are sent.
 */
package com.belterix.feature.auth

import androidx.compose.runtime.MutableState

internal class PasswordResetEmailChanged(
    private val email: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        email.value = text
    }
}
