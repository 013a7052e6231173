/*
 * Launches a coroutine that asks for a user's active flag to be flipped, reporting progress and
 * outcome through three shared Compose states.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SetActiveAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val onSetActive: suspend (String, Boolean) -> Unit,
    private val user: TeamUserUi,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            busy.value = true
            // Earlier error and message are cleared so only this attempt's outcome shows.
            error.value = null
            message.value = null
            runCatching { onSetActive(user.id, !user.isActive) }
                // user still holds the state from before the toggle
                .onSuccess { message.value = if (user.isActive) "User deactivated." else "User activated." }
                .onFailure { error.value = it.message ?: "Failed to update user status" }
            // Reached after either branch, because runCatching captures the failure instead of
            // letting it escape.
            busy.value = false
        }
    }
}
