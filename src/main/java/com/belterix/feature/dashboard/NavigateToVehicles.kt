/*
 * Opens the vehicles root route when vehicles is among the allowed routes, and otherwise does
 * nothing.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

internal class NavigateToVehicles(
    private val allowedRoutes: Set<String>,
    private val navController: NavHostController,
) : () -> Unit {
    override operator fun invoke() {
        if ("vehicles" in allowedRoutes) navController.navigateToRoot("vehicles")
    }
}
