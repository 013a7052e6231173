/*
 * Returns the builder lambda that a NavHost runs to register the signed-in routes. Most routes
 * render a screen directly from DashboardUiState and DashboardActions, while others delegate to
 * route helper objects that receive the back-stack entry. Screens that open a vehicle navigate to
 * vehicle_profile with the vehicle id, repair id and an origin query naming the source route.
 * vehicle_profile and active_work take their ids as required path segments, and only origin
 * defaults to an empty string. The permission flags and sync counts are forwarded only to the more
 * hub.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.belterix.feature.inventory.InventoryPartUi
import com.belterix.feature.repair.RegisterVehicleScreen
import com.belterix.feature.repair.VehicleSearchScreen

/**
 * Destinations of the signed-in shell. Each route is registered with the route content or screen
 * that exists for it; whether the user may stay on a route is decided by the shell's reset check,
 * not here.
 */
internal fun shellNavGraph(
    state: DashboardUiState,
    actions: DashboardActions,
    navController: NavHostController,
    lowStockParts: List<InventoryPartUi>,
    canReadVehicleRecords: Boolean,
    canRegisterVehicle: Boolean,
    canReadCustomers: Boolean,
    canReadUsers: Boolean,
    canReadSales: Boolean,
    canReadInventory: Boolean,
    canReadRepair: Boolean,
    pendingSync: Int,
    conflictSync: Int,
    allowedTopLevelRoutes: Set<String>,
    startDestination: String
): NavGraphBuilder.() -> Unit = {
    composable("home") { entry ->
        HomeRouteContent(state, actions, navController, allowedTopLevelRoutes)(this, entry)
    }
    composable("more") { entry ->
        AuthenticatedShellMoreHubContent(
            state, canReadVehicleRecords, canRegisterVehicle, canReadCustomers, canReadUsers, canReadSales,
            canReadInventory, canReadRepair, pendingSync, conflictSync, actions, navController, allowedTopLevelRoutes
        )(this, entry)
    }
    composable("repairs") { entry ->
        with(RepairsRoute(state, navController)) { invoke(entry) }
    }
    composable("customers") {
        // Directory screens get the raw state lists. When one opens a vehicle, origin=customers
        // lands in the vehicle_profile route's origin argument.
        CustomersDirectoryScreen(
            customers = state.customers,
            vehicles = state.vehicles,
            repairs = state.repairOrders,
            invoices = state.invoices,
            onOpenVehicle = { vehicleId, repairOrderId ->
                navController.navigate("vehicle_profile/$vehicleId/$repairOrderId?origin=customers")
            }
        )
    }
    composable("vehicles") {
        // Same navigation pattern as the customers directory, tagged origin=vehicles.
        VehiclesDirectoryScreen(
            vehicles = state.vehicles,
            customers = state.customers,
            repairs = state.repairOrders,
            onOpenVehicle = { vehicleId, repairOrderId ->
                navController.navigate("vehicle_profile/$vehicleId/$repairOrderId?origin=vehicles")
            }
        )
    }
    composable("search") {
        // Opening registration from search goes through PlateRegisterNavigator, which receives the
        // allowed top-level routes as well as the controller.
        VehicleSearchScreen(
            workshopType = state.workshopType,
            vehicles = state.vehicles,
            customers = state.customers,
            repairOrders = state.repairOrders,
            onOpenVehicle = { vehicleId, repairOrderId ->
                navController.navigate("vehicle_profile/$vehicleId/$repairOrderId?origin=search")
            },
            onOpenRegister = PlateRegisterNavigator(allowedTopLevelRoutes, navController)
        )
    }
    // "register" and "register?plate=…" both land here; the plate is empty when none is given.
    composable(
        route = "register?plate={plate}",
        arguments = listOf(navArgument("plate") { type = NavType.StringType; defaultValue = "" })
    ) { entry ->
        RegisterVehicleScreen(
            workshopType = state.workshopType,
            initialPlate = entry.arguments?.getString("plate").orEmpty(),
            // The screen passes its fields in form order; the action takes the plate first.
            onRegister = { ownerName, ownerPhone, make, model, vin, year, plateNumber ->
                actions.registerVehicle(plateNumber, ownerName, ownerPhone, make, model, year, vin.orEmpty())
            },
            onSearchExistingVehicles = actions::searchExistingVehicles,
            onBack = { navController.popBackStack() },
            onOpenVehicle = { vehicleId, repairOrderId ->
                navController.navigate("vehicle_profile/$vehicleId/$repairOrderId?origin=register")
            }
        )
    }
    composable("reports") {
        // Summary loading and PDF opening are wrapped in helper objects over actions, and the PDF
        // helper also receives the controller.
        ReportScreen(
            onLoadSummary = ReportSummaryQuery(actions),
            onOpenInvoicePdf = InvoicePdfPreparer(actions, navController)
        )
    }
    composable("users") { entry ->
        UsersRouteContent(state, actions)(this, entry)
    }
    composable("stock") { entry ->
        DashboardInventoryRoute(state, lowStockParts, actions, entry)
    }
    composable(
        route = "vehicle_profile/{vehicleId}/{repairOrderId}?origin={origin}",
        arguments = listOf(navArgument("origin") { type = NavType.StringType; defaultValue = "" })
    ) { entry ->
        AuthenticatedShellVehicleRoute(entry, state, actions, navController, allowedTopLevelRoutes, startDestination)
    }
    composable("sales") {
        // onPrintInvoice is built from actions and the controller, and the sales tab passes it to
        // its invoice queue rows.
        SalesHubScreen(
            state = state,
            actions = actions,
            onOpenVehicle = { vehicleId, repairOrderId ->
                navController.navigate("vehicle_profile/$vehicleId/$repairOrderId?origin=sales")
            },
            onPrintInvoice = ExportInvoicePdfAction(actions, navController)
        )
    }
    composable("due_payment") { entry ->
        with(DuePaymentRoute(state, actions, navController)) { invoke(entry) }
    }
    composable("business_profile") {
        // The edited profile is saved directly through actions.updateGarageProfile, with no
        // route-level wrapper.
        BusinessProfileScreen(
            profile = state.garageProfile,
            onSave = actions::updateGarageProfile
        )
    }
    composable(
        route = "active_work/{vehicleId}/{repairOrderId}?origin={origin}",
        arguments = listOf(navArgument("origin") { type = NavType.StringType; defaultValue = "" })
    ) { entry ->
        with(ActiveWorkRoute(state, actions, navController, allowedTopLevelRoutes)) { invoke(entry) }
    }
    composable("appearance") { entry ->
        AuthenticatedShellAppearanceContent(state, actions)(this, entry)
    }
    composable(AppRoute.Notifications.route) {
        // This route takes its string from AppRoute rather than a literal, and the screen reads
        // only state.notifications.
        NotificationsScreen(state.notifications)
    }
}
