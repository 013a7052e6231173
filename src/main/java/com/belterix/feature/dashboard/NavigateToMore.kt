/*
 * Opens the more root route through navigateToRoot, with no allowed-route check.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

internal class NavigateToMore(
    private val navController: NavHostController,
) : () -> Unit {
    override operator fun invoke() {
        navController.navigateToRoot("more")
    }
}
