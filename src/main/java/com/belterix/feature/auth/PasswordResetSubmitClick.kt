/*
 * Click handler that submits email, code and new password in a coroutine, with the same
 * working-flag and message handling as the send-code action. Email and code are trimmed, while the
 * password goes through as typed. On success no message is set; email and password go to the
 * completion callback instead.
 */
package com.belterix.feature.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PasswordResetSubmitClick(
    private val scope: CoroutineScope,
    private val isWorking: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val infoMessage: MutableState<String?>,
    private val onResetPassword: suspend (email: String, code: String, newPassword: String) -> Unit,
    private val email: MutableState<String>,
    private val otpCode: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val onResetCompleted: (email: String, password: String) -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isWorking.value = true
            errorMessage.value = null
            infoMessage.value = null
            val result = runCatching {
                onResetPassword(
                    email.value.trim(),
                    otpCode.value.trim(),
                    newPassword.value
                )
            }
            // State is read again after the suspend call, so edits made during the request are
            // what gets passed on.
            result.onSuccess { onResetCompleted(email.value.trim(), newPassword.value) }
            result.exceptionOrNull()?.let { error ->
                errorMessage.value = error.message ?: "Password reset failed"
            }
            isWorking.value = false
        }
    }
}
