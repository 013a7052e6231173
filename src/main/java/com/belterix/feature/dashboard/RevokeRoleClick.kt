/*
 * Click handler that revokes one role from one user in a coroutine, reporting the outcome through
 * shared busy, error and message states.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RevokeRoleClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val onRevokeRole: suspend (String, String) -> Unit,
    private val user: TeamUserUi,
    private val assignment: TeamRoleAssignmentUi,
) {
    operator fun invoke() {
        scope.launch {
            busy.value = true
            // Clearing both texts first keeps a previous outcome from showing beside this one.
            error.value = null
            message.value = null
            runCatching { onRevokeRole(user.id, assignment.roleId) }
                .onSuccess { message.value = "Role revoked." }
                .onFailure { error.value = it.message ?: "Failed to revoke role" }
            // Runs after success or failure, since runCatching turns a thrown exception into a
            // failure result.
            busy.value = false
        }
    }
}
