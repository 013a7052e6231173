package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

/**
 * Back action: pops if possible; origin is only used when nothing can be popped.
 */
internal class OpenOriginOrRoot(
    private val navController: NavHostController,
    private val allowedRoutes: Set<String>,
    private val origin: String
) : () -> Unit {
    override fun invoke() {
        // With nothing to pop, go to the origin route if allowed, else to repairs.
        if (!navController.popBackStack()) {
            navController.navigateToRoot(origin.takeIf(allowedRoutes::contains) ?: "repairs")
        }
    }
}
