/*
 * Writes each new password text into the shared state, replacing the previous value.
 */
package com.belterix.feature.auth

import androidx.compose.runtime.MutableState

internal class PasswordChangeListener(private val passwordState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        passwordState.value = value
    }
}
