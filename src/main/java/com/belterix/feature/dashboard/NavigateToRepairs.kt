/*
 * Opens the repairs root route when it is allowed; a call for a disallowed route silently does
 * nothing.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

internal class NavigateToRepairs(
    private val allowedRoutes: Set<String>,
    private val navController: NavHostController,
) : () -> Unit {
    override operator fun invoke() {
        if ("repairs" in allowedRoutes) navController.navigateToRoot("repairs")
    }
}
