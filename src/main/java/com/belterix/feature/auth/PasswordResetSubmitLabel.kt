/*
 * Submit button text driven by the shared working flag, showing the busy wording while a reset
 * request runs.
 */
package com.belterix.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordResetSubmitLabel(
    private val isWorking: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (isWorking.value) "Resetting..." else "Reset Password")
    }
}
