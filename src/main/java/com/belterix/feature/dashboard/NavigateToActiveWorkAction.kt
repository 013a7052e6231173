package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

/** Navigates to the active work screen for the selected vehicle and repair. */
internal class NavigateToActiveWorkAction(
    private val navController: NavHostController,
    private val origin: String,
) : (String, String) -> Unit {
    override fun invoke(
        selectedVehicleId: String,
        selectedRepairId: String,
    ) {
        // The vehicle id comes before the repair id in the route, and origin is a query argument.
        navController.navigate(
            "active_work/${selectedVehicleId}/${selectedRepairId}?origin=$origin",
        )
    }
}
