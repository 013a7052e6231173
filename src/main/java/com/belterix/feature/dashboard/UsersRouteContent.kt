/*
 * Renders the users directory for a navigation destination from the current dashboard state.
 * Activation and role assign and revoke are wired straight to dashboard action references.
 */
package com.belterix.feature.dashboard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal class UsersRouteContent(
    private val state: DashboardUiState,
    private val actions: DashboardActions,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The animation scope and back stack entry are not read.
        UsersDirectoryScreen(
            users = state.users,
            roles = state.roles,
            userPermissions = state.userPermissions,
            onSetActive = actions::setUserActive,
            onAssignRole = actions::assignUserRole,
            onRevokeRole = actions::revokeUserRole,
        )
    }
}
