package com.belterix.feature.dashboard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class DuePaymentRoute(
    private val state: DashboardUiState,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Documents open in the vehicle profile with origin=due_payment recorded as the source.
        DuePaymentScreen(
            invoices = state.invoices,
            repairOrders = state.repairOrders,
            vehicles = state.vehicles,
            customers = state.customers,
            onOpenDocuments = { vehicleId, repairOrderId ->
                navController.navigate("vehicle_profile/$vehicleId/$repairOrderId?origin=due_payment")
            },
        )
    }
}
