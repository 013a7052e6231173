/*
 * Renders a card body for picking a team member and a role, then runs the caller's suspend
 * assignment callback in the supplied coroutine scope. The two selectors write the chosen ids into
 * caller-owned MutableState, and the button reads them back when clicked. The busy, error and
 * status states are shared with the caller: they are reset before each attempt and then set from
 * the callback's outcome.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every MutableState and the scope are owned by the caller.
 */
@Composable
internal fun ColumnScope.AssignRoleCardContent(
    users: List<TeamUserUi>,
    selectedUserId: MutableState<String>,
    roles: List<TeamRoleUi>,
    selectedRoleId: MutableState<String>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
    onAssignRole: suspend (String, String) -> Unit
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Assign Additional Role",
            style = MaterialTheme.typography.titleMedium
        )
        // Each option pairs a user's id with its email, and the id is what gets stored and later
        // passed to onAssignRole.
        SelectorField(
            label = "User",
            options = users.map { it.id to it.email },
            selectedId = selectedUserId.value,
            onSelected = { selectedUserId.value = it }
        )
        SelectorField(
            label = "Role",
            options = roles.map { it.id to roleLabel(it.name) },
            selectedId = selectedRoleId.value,
            onSelected = { selectedRoleId.value = it }
        )
        Button(
            onClick = {
                scope.launch {
                    // Both messages are cleared first, so only the latest attempt's outcome is
                    // shown.
                    busy.value = true
                    errorMessage.value = null
                    statusMessage.value = null
                    // runCatching catches anything the callback throws and routes it to onFailure
                    // instead of rethrowing it from the launched coroutine.
                    runCatching {
                        onAssignRole(selectedUserId.value, selectedRoleId.value)
                    }.onSuccess {
                        statusMessage.value = "Role assigned."
                    }.onFailure {
                        // The fallback text is used when the exception carries no message.
                        errorMessage.value = it.message ?: "Failed to assign role"
                    }
                    // This runs after either outcome, so busy is cleared and the button can be
                    // enabled again.
                    busy.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && selectedUserId.value.isNotBlank() && selectedRoleId.value.isNotBlank()
        ) {
            Text(if (busy.value) "Saving..." else "Assign Role")
        }
    }
}
