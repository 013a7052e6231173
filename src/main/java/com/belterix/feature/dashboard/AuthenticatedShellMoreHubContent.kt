/*
 * Builds the more-hub menu for a navigation destination from permission flags, sync counters and
 * dashboard state, all fixed at construction. Each menu callback either calls a dashboard action
 * (language, refresh, logout) or moves to a fixed route through navigateToRoot. Both the dashboard
 * entry and back lead to "home".
 */
package com.belterix.feature.dashboard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AuthenticatedShellMoreHubContent(
    private val state: DashboardUiState,
    private val canReadVehicle: Boolean,
    private val canRegisterVehicle: Boolean,
    private val canReadCustomers: Boolean,
    private val canReadUsers: Boolean,
    private val canReadSales: Boolean,
    private val canReadInventory: Boolean,
    private val canReadRepair: Boolean,
    private val pendingSyncCount: Int,
    private val conflictSyncCount: Int,
    private val actions: DashboardActions,
    private val navController: NavHostController,
    private val allowedRoutes: Set<String>
) {
    /**
     * The animation scope and back-stack entry are accepted but not read here.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // canReadVehicle is passed both as canSearch and as canVehicles, so one flag feeds the
        // search and vehicle-list entries together.
        MoreHubScreen(
            appLanguage = state.appLanguage,
            garageProfile = state.garageProfile,
            canSearch = canReadVehicle,
            canRegister = canRegisterVehicle,
            canCustomers = canReadCustomers,
            canVehicles = canReadVehicle,
            canUsers = canReadUsers,
            canSales = canReadSales,
            canStock = canReadInventory,
            canRepairs = canReadRepair,
            pendingSyncCount = pendingSyncCount,
            conflictSyncCount = conflictSyncCount,
            syncRealtimeConnected = state.syncRealtimeConnected,
            syncLastReason = state.syncLastReason,
            syncLastAtMs = state.syncLastAtMs,
            syncLastSucceeded = state.syncLastSucceeded,
            syncLastError = state.syncLastError,
            syncLastScope = state.syncLastScope,
            onOpenDashboard = { navigateToRoot(navController, "home") },
            onLanguageChanged = { language ->
                actions.setAppLanguage(language)
            },
            onRefreshData = {
                actions.refreshNow()
            },
            onBack = {
                navigateToRoot(navController, "home")
            },
            onOpenBusinessProfile = { navigateToRoot(navController, "business_profile") },
            onOpenSearch = { navigateToRoot(navController, "search") },
            onOpenRegister = { navigateToRoot(navController, "register") },
            onOpenCustomers = { navigateToRoot(navController, "customers") },
            onOpenVehicles = { navigateToRoot(navController, "vehicles") },
            onOpenUsers = { navigateToRoot(navController, "users") },
            onOpenAppearance = { navigateToRoot(navController, "appearance") },
            onOpenSales = { navigateToRoot(navController, "sales") },
            onOpenStock = {
                if ("stock" in allowedRoutes) {
                    // Stock opens only when "stock" is in allowedRoutes; otherwise the tap does
                    // nothing, whatever canStock was.
                    navigateToRoot(navController, "stock")
                }
            },
            onOpenRepairs = {
                if ("repairs" in allowedRoutes) {
                    // Repairs follows the same check against allowedRoutes as stock, independent
                    // of canRepairs. No other entry in this menu checks that set.
                    navigateToRoot(navController, "repairs")
                }
            },
            onLogout = actions::logout
        )
    }
}
