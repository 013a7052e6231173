/*
 * Click handler that requests a reset code for the trimmed email inside a coroutine, raising the
 * shared working flag around the call and reporting the returned text as info or the failure as an
 * error.
 */
package com.belterix.feature.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PasswordResetSendCodeClick(
    private val scope: CoroutineScope,
    private val isWorking: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val infoMessage: MutableState<String?>,
    private val onRequestCode: suspend (String) -> String,
    private val email: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isWorking.value = true
            // Both messages are cleared first so only this attempt's outcome is shown.
            errorMessage.value = null
            infoMessage.value = null
            val result = runCatching { onRequestCode(email.value.trim()) }
            result.onSuccess { message -> infoMessage.value = message }
            result.exceptionOrNull()?.let { error ->
                errorMessage.value = error.message ?: "Could not send reset code"
            }
            // Reached on success and failure alike because runCatching absorbs the exception.
            isWorking.value = false
        }
    }
}
