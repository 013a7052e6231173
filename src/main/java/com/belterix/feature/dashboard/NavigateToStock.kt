/*
 * Opens the stock root route only if the allowed set contains stock; otherwise the call is
 * ignored.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

internal class NavigateToStock(
    private val allowedRoutes: Set<String>,
    private val navController: NavHostController,
) : () -> Unit {
    override operator fun invoke() {
        if ("stock" in allowedRoutes) navController.navigateToRoot("stock")
    }
}
