/*
 * Emits one lazy-list row per TeamUserUi, wrapping each in a surface-coloured Card whose body
 * comes from usersDirectoryCardContent. Every row is handed the same coroutine scope and the same
 * busy, error and message MutableState objects, so all cards share one busy flag and one error and
 * message slot. The permission flags and the revoke and activate callbacks pass through unchanged.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

// One full-width card per user in the directory list.
internal fun LazyListScope.usersDirectoryItemContent(
    items: List<TeamUserUi>,
    canActivateUser: Boolean,
    canRevokeRole: Boolean,
    coroutineScope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    onRevokeRole: (userId: String, userLabel: String, roleCode: UserRole) -> Unit,
    onSetActive: (userId: String, userLabel: String, isActive: Boolean) -> Unit
) {
    // No key is given, so rows are keyed by list position, and an empty list emits no rows.
    items(items) { item ->
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            content = usersDirectoryCardContent(
                item = item,
                canActivateUser = canActivateUser,
                canRevokeRole = canRevokeRole,
                coroutineScope = coroutineScope,
                busy = busy,
                error = error,
                message = message,
                onRevokeRole = onRevokeRole,
                onSetActive = onSetActive
            )
        )
    }
}
