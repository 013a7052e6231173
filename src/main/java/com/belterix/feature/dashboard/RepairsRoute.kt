/*
 * Shows the repairs list from the shared dashboard state. Picking an entry opens that vehicle and
 * repair order's profile with origin repairs, the same origin the active-work route falls back to.
 */
package com.belterix.feature.dashboard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.belterix.feature.repair.RepairsScreen

internal class RepairsRoute(
    private val state: DashboardUiState,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Only the permissions go to this screen, not the user role.
        RepairsScreen(
            userPermissions = state.userPermissions,
            vehicles = state.vehicles,
            customers = state.customers,
            repairOrders = state.repairOrders,
            onOpenVehicleProfile = { vehicleId, repairOrderId ->
                navController.navigate("vehicle_profile/$vehicleId/$repairOrderId?origin=repairs")
            },
        )
    }
}
