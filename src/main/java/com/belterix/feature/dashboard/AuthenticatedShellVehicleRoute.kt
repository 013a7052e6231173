/*
 * Shows the vehicle profile page of the signed-in shell. It reads vehicleId, repairOrderId and
 * origin from the back-stack entry, then finds the vehicle, its customer and its repair orders in
 * the dashboard state and passes them to VehicleProfileScreen along with dashboard callbacks. A
 * keyed effect calls loadVehicleProfile to refresh or reconcile data.
 */
package com.belterix.feature.dashboard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleProfileScreen
import com.belterix.feature.repair.VehicleUi

@Composable
internal fun AnimatedContentScope.AuthenticatedShellVehicleRoute(
    backStackEntry: NavBackStackEntry,
    state: DashboardUiState,
    actions: DashboardActions,
    navController: NavHostController,
    allowedRoutes: Set<String>,
    startDestination: String
) {
        // A missing vehicleId becomes an empty string rather than null, so the lookups below still
        // run.
        val vehicleId = backStackEntry.arguments?.getString("vehicleId").orEmpty()
        val orderId = backStackEntry.arguments?.getString("repairOrderId")
        val requestedOrigin = backStackEntry.arguments?.getString("origin").orEmpty()
        // Without an origin the back action returns to the "more" tab.
        val vehicleOrigin = requestedOrigin.ifBlank { "more" }
        // This is null while the vehicle is not in state yet, and then customer is null too.
        val vehicle = state.vehicles.firstOrNull { it.id == vehicleId }
        val customer = vehicle?.let { currentVehicle ->
            state.customers.firstOrNull { it.id == currentVehicle.customerId }
        }
        val vehicleHistory = state.repairOrders.filter { it.vehicleId == vehicleId }
        // The effect restarts when the route arguments change, when the vehicle appears in state,
        // or when the number of orders in the history changes.
        LaunchedEffect(vehicleId, orderId, vehicle == null, vehicleHistory.size) {
            loadVehicleProfile(
                orderId,
                vehicleHistory,
                vehicle,
                actions
            )
        }
        VehicleProfileScreen(state.userRole,
            state.userPermissions,
            vehicle,
            customer,
            vehicleHistory,
            state.invoices,
            orderId,
            OpenOriginOrRoot(navController, allowedRoutes, vehicleOrigin),
            actions::createRepairOrder,
            actions::loadStartJobPresets,
            actions::loadRepairItems,
            actions::enrichVehicleProfile,
            actions::saveCheckInHistory,
            actions::createPaymentWithDefaults,
            { invoiceId ->
                actions.exportInvoicePdf(
                    invoiceId,
                    navController
                )
            },
            NavigateToActiveWorkAction(navController, vehicleOrigin))
}

/**
 * Re-reads the route's repair order when it belongs to this vehicle, and the snapshot when the
 * vehicle is not in state yet. Failures leave the local data as it is.
 */
private suspend fun loadVehicleProfile(
    orderId: String?,
    vehicleHistory: List<RepairOrderUi>,
    vehicle: VehicleUi?,
    actions: DashboardActions
) {
    // runCatching swallows any exception, so if refreshSnapshot fails the reconcile step is
    // skipped as well.
    runCatching {
        if (vehicle == null) actions.refreshSnapshot()
        // The order is reconciled only if this launch's history already holds it; for example,
        // orderId "A" with no history entry "A" does nothing.
        if (!orderId.isNullOrBlank() && vehicleHistory.any { it.id == orderId }) actions.reconcileRepairOrder(orderId)
    }
}
