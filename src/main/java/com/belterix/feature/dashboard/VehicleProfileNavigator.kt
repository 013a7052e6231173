/*
 * Navigates to a vehicle profile for a vehicle and repair order pair, marking the origin as home
 * search.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

internal class VehicleProfileNavigator(
    private val navController: NavHostController,
) : (String, String) -> Unit {
    override operator fun invoke(vehicleId: String, repairOrderId: String) {
        navController.navigate("vehicle_profile/$vehicleId/$repairOrderId?origin=home_search")
    }
}
