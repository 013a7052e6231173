/*
 * Runs a sign-in request on the given coroutine scope, setting the loading, error and status
 * states around the call to onLogin.
 */
package com.belterix.feature.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.belterix.ui.i18n.BelteRixI18n

internal class LoginSubmitAction(
    private val scope: CoroutineScope,
    private val isLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val statusMessageState: MutableState<String?>,
    private val onLogin: suspend (String, String) -> Unit,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val i18n: BelteRixI18n,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Loading is raised and stale messages cleared first, so the screen shows only this
            // attempt's outcome.
            isLoadingState.value = true
            errorState.value = null
            statusMessageState.value = null
            // runCatching keeps a failed login from skipping the reset of the loading flag below;
            // the email is trimmed, the password sent exactly as typed.
            runCatching {
                onLogin(emailState.value.trim(), passwordState.value)
            }.onFailure { failure ->
                errorState.value = loginErrorMessage(failure, i18n)
            }
            isLoadingState.value = false
        }
    }
}
