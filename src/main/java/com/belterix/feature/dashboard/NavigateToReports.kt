/*
 * Opens the reports root route without consulting any allowed-route set.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

internal class NavigateToReports(
    private val navController: NavHostController,
) : () -> Unit {
    override operator fun invoke() {
        navController.navigateToRoot("reports")
    }
}
