/*
 * Writes each new email text into the shared state, replacing the previous value.
 */
package com.belterix.feature.auth

import androidx.compose.runtime.MutableState

internal class EmailChangeListener(private val emailState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        emailState.value = value
    }
}
