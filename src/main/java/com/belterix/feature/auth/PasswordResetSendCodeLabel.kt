/*
 * Button text read from the shared working flag, so it switches to the busy wording while the flag
 * is set.
 */
package com.belterix.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordResetSendCodeLabel(
    private val isWorking: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (isWorking.value) "Working..." else "Send Code")
    }
}
