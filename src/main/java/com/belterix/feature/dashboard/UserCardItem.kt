/*
 * Wraps the role-assignment form in a full-width card for use as a lazy list item. It holds the
 * user and role lists plus the mutable selection, busy, error and message states, and hands all of
 * them to AssignRoleCardContent. Because the same state objects are passed on rather than copied
 * into new ones, any writes made through them are visible wherever those objects are shared.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

internal class UserCardItem(
    private val users: List<TeamUserUi>,
    private val selectedUserId: MutableState<String>,
    private val roles: List<TeamRoleUi>,
    private val selectedRoleId: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val onAssignRole: suspend (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            // The error and message states are passed under the names errorMessage and
            // statusMessage.
            AssignRoleCardContent(
                users = users,
                selectedUserId = selectedUserId,
                roles = roles,
                selectedRoleId = selectedRoleId,
                busy = busy,
                scope = scope,
                errorMessage = error,
                statusMessage = message,
                onAssignRole = onAssignRole,
            )
        }
    }
}
