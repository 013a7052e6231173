/*
 * Navigates to the active work screen for a vehicle and repair order pair.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

internal class ActiveWorkNavigator(
    private val navController: NavHostController,
) : (String, String) -> Unit {
    override operator fun invoke(vehicleId: String, repairOrderId: String) {
        // Both ids fill path segments as given, and the origin is always home.
        navController.navigate("active_work/$vehicleId/$repairOrderId?origin=home")
    }
}
