/*
 * Renders the home screen for one navigation destination. It feeds the screen the current
 * dashboard state and a set of callback objects built from the actions and the nav controller.
 * Each callback is a small function class from this package. The callbacks that receive the
 * allowed route set navigate only when their target route is in that set. The reports, more,
 * vehicle profile and active work callbacks navigate without that check.
 */
package com.belterix.feature.dashboard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class HomeRouteContent(
    private val state: DashboardUiState,
    private val actions: DashboardActions,
    private val navController: NavHostController,
    private val allowedRoutes: Set<String>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each invoke builds new callback instances, and neither scope nor entry is read.
        HomeScreen(
            role = state.userRole,
            permissions = state.userPermissions,
            repairOrders = state.repairOrders,
            invoices = state.invoices,
            vehicles = state.vehicles,
            customers = state.customers,
            language = state.appLanguage,
            onLoadReportSummary = ReportSummaryLoader(actions),
            onSetAppLanguage = AppLanguageSetter(actions),
            onOpenMore = NavigateToMore(navController),
            onRegisterPlate = PlateRegisterNavigator(allowedRoutes, navController),
            onOpenRepairs = NavigateToRepairs(allowedRoutes, navController),
            onOpenStock = NavigateToStock(allowedRoutes, navController),
            onOpenCustomers = NavigateToCustomers(allowedRoutes, navController),
            onOpenVehicles = NavigateToVehicles(allowedRoutes, navController),
            onOpenReports = NavigateToReports(navController),
            onOpenVehicleProfile = VehicleProfileNavigator(navController),
            onOpenActiveWork = ActiveWorkNavigator(navController),
        )
    }
}
