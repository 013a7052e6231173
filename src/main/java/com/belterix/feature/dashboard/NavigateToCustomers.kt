/*
 * Opens the customers root route only when that route is in the allowed set; otherwise the call
 * does nothing.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

internal class NavigateToCustomers(
    private val allowedRoutes: Set<String>,
    private val navController: NavHostController,
) : () -> Unit {
    override operator fun invoke() {
        if ("customers" in allowedRoutes) {
            navController.navigateToRoot("customers")
        }
    }
}
