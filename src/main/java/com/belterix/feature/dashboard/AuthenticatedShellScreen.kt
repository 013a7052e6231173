/*
 * Builds the signed-in app shell. It turns the user's role and permission strings into access
 * flags, bottom tabs and a set of allowed top-level route names, then hosts a NavHost whose graph
 * receives those flags. A LaunchedEffect watches the current route and resets the back stack to
 * the start destination when that route falls outside the allowed set. The top bar is hidden on
 * the home and more pages; elsewhere it shows the title, a back or tool icon, the language toggle,
 * notifications with a count badge, and a sync spinner or button. Pending and conflict counts are
 * each summed from four per-kind counts and passed into the graph.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.belterix.core.security.GarageAction
import com.belterix.core.security.PermissionEngine
import com.belterix.ui.i18n.AppLanguage
import com.belterix.ui.i18n.LocalBelteRixI18n
import com.belterix.ui.theme.BelteRixThemeExtras

/**
 * Every flag below is recomputed on each recomposition from state.userRole and
 * state.userPermissions, so a permission change in state reshapes the tabs, routes and graph on
 * the next frame.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthenticatedShellScreen(
    state: DashboardUiState,
    actions: DashboardActions
) {
    val i18n = LocalBelteRixI18n.current
    val colorScheme = MaterialTheme.colorScheme
    val colors = BelteRixThemeExtras.colors
    // The controller is remembered for this composition, so its back stack survives recompositions
    // but not this screen leaving composition.
    val navController = rememberNavController()
    val currentEntry by navController.currentBackStackEntryAsState()
    // Falls back to "home" while the back stack has no entry yet, so the reset check below sees an
    // allowed route rather than a null one.
    val currentRoute = currentEntry?.destination?.route ?: "home"

    val canReadVehicleSnapshot = PermissionEngine.can(
        action = GarageAction.VEHICLE_VIEW,
        userRole = state.userRole,
        permissions = state.userPermissions
    )
    // Registration needs both vehicle edit through the engine and the raw "customer.create"
    // string; a user with only one of them gets no "register" route.
    val canRegisterVehicle = PermissionEngine.can(
        action = GarageAction.VEHICLE_EDIT,
        userRole = state.userRole,
        permissions = state.userPermissions
    ) && state.userPermissions.contains("customer.create")
    val canAccessRepairBoard = PermissionEngine.can(
        action = GarageAction.REPAIR_CONTINUE_JOB,
        userRole = state.userRole,
        permissions = state.userPermissions
    )
    val canReadInventory = PermissionEngine.can(
        action = GarageAction.INVENTORY_VIEW,
        userRole = state.userRole,
        permissions = state.userPermissions
    )
    // Customer access is read straight from the permission strings without consulting the role,
    // and "customer.create" alone is enough to grant it.
    val canReadCustomers = state.userPermissions.contains("customer.read") || state.userPermissions.contains("customer.create")
    val canReadUsers = state.userPermissions.contains("user.read")
    // Either billing view or payment collection grants sales; this single flag controls both the
    // sales and due_payment tabs.
    val canReadSales = PermissionEngine.can(
        action = GarageAction.BILLING_VIEW,
        userRole = state.userRole,
        permissions = state.userPermissions
    ) || PermissionEngine.can(
        action = GarageAction.BILLING_COLLECT_PAYMENT,
        userRole = state.userRole,
        permissions = state.userPermissions
    )

    // Keyed on canReadSales and state.appLanguage, so tab labels are re-translated only when the
    // language changes. A sales-capable user gets three tabs (home, sales, due_payment); anyone
    // else gets home alone.
    val shellTabs = remember(canReadSales, state.appLanguage) {
        buildList {
            add(ShellTab("home", i18n.t("common.home")))
            if (canReadSales) add(ShellTab("sales", i18n.t("common.sales")))
            if (canReadSales) add(ShellTab("due_payment", i18n.t("common.duePayment")))
        }
    }
    // Recomputed only when a permission flag changes. Home, more, appearance, business_profile,
    // reports and notifications are open to every user of this shell.
    val shellRoutes = remember(canReadInventory, canReadVehicleSnapshot, canRegisterVehicle, canReadCustomers, canReadUsers, canAccessRepairBoard) {
        buildSet {
            add("home")
            add("more")
            add("appearance")
            add("business_profile")
            add("reports")
            add(AppRoute.Notifications.route)
            if (canReadInventory) add("stock")
            if (canReadVehicleSnapshot) add("search")
            if (canRegisterVehicle) add("register")
            if (canReadCustomers) add("customers")
            if (canReadVehicleSnapshot) add("vehicles")
            if (canReadUsers) add("users")
            if (canAccessRepairBoard) add("repairs")
        }
    }
    // shellRoutes always contains "home", so with this set the start destination is always "home";
    // the first-tab and "more" fallbacks only apply if home is ever removed from the set.
    val startDestination = if (shellRoutes.contains("home")) {
        "home"
    } else {
        shellTabs.firstOrNull()?.route ?: "more"
    }

    // Union of tab routes and shellRoutes; sales and due_payment become allowed only through the
    // tab list, since shellRoutes never adds them.
    val allowedTopLevelRoutes = remember(shellTabs, shellRoutes) {
        (shellTabs.map { it.route } + shellRoutes).toSet()
    }

    // Leave a route the user may not open, except for the vehicle profile and active work screens.
    LaunchedEffect(currentRoute, allowedTopLevelRoutes, startDestination) {
        val route = currentRoute
        // A route passes if it equals an allowed name or continues it with "?" or "/". For
        // example, "stock/42" and "sales?id=5" pass, but "stockroom" does not match "stock".
        // vehicle_profile and active_work routes are exempt regardless of flags.
        val shouldReset = allowedTopLevelRoutes.none { allowed ->
            route == allowed || route.startsWith("$allowed?") || route.startsWith("$allowed/")
        } && !route.startsWith("vehicle_profile") &&
            !route.startsWith("active_work")
        if (shouldReset) {
            // restoreState = false means the popped entries are not saved and no earlier saved
            // stack for the start route is restored, so the user lands on a fresh start screen.
            navController.navigateToRoot(startDestination, restoreState = false)
        }
    }

    // The comparison is inclusive: a part with current stock 5 and minimum 5 counts as low stock.
    val lowStockParts = remember(state.parts) { state.parts.filter { it.currentStock <= it.minimumStock } }
    // Keyed on the four counts, so the sum is recomputed only when one of them changes; for
    // example, 2 + 1 + 0 + 3 gives 6.
    val pendingSync = remember(state.invoicePendingCount, state.paymentPendingCount, state.repairOrderPendingCount, state.genericPendingCount) {
        state.invoicePendingCount + state.paymentPendingCount + state.repairOrderPendingCount + state.genericPendingCount
    }
    // Same summing as pendingSync, applied to the conflict counts.
    val conflictSync = remember(state.invoiceConflictCount, state.paymentConflictCount, state.repairOrderConflictCount, state.genericConflictCount) {
        state.invoiceConflictCount + state.paymentConflictCount + state.repairOrderConflictCount + state.genericConflictCount
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            val isHome = currentRoute.startsWith("home")
            val isMore = currentRoute == "more"
            if (isHome || isMore) {
                // No top bar on the Home and More landing pages.
                return@Scaffold
            }
            TopAppBar(
                title = {
                    Column(modifier = Modifier.padding(vertical = 2.dp)) {
                        Text(
                            text = "BelteRix",
                            style = MaterialTheme.typography.headlineSmall.copy(
                                fontWeight = FontWeight.ExtraBold
                            ),
                            color = colorScheme.primary
                        )
                        Text(
                            text = "Garage OS",
                            style = MaterialTheme.typography.labelSmall,
                            color = colorScheme.onSurfaceVariant
                        )
                    }
                },
                navigationIcon = {
                    if (navController.previousBackStackEntry != null) {
                        IconButton(onClick = { navController.popBackStack() }) {
                            Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = i18n.t("common.back"), tint = MaterialTheme.colorScheme.primary)
                        }
                    } else {
                        Icon(
                            imageVector = Icons.Filled.Build,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(start = 14.dp)
                        )
                    }
                },
                actions = {
                    LanguageToggle(
                        language = state.appLanguage,
                        onSelect = actions::setAppLanguage
                    )
                    if (state.notifications.isNotEmpty()) {
                        // The badge shows the size of the notifications list, not an unread count.
                        BadgedBox(badge = {
                            Badge(
                                containerColor = MaterialTheme.colorScheme.error,
                                contentColor = Color.White
                            ) { Text(state.notifications.size.toString()) }
                        }) {
                            // A plain navigate, not navigateToRoot, so notifications is pushed on
                            // top of the current screen and the back arrow returns to it.
                            IconButton(
                                onClick = { navController.navigate(AppRoute.Notifications.route) },
                                modifier = Modifier.size(42.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Notifications,
                                    contentDescription = i18n.t("common.notifications")
                                )
                            }
                        }
                    } else {
                        // Same navigation as the badged button; only the tint differs when there
                        // are no notifications.
                        IconButton(
                            onClick = { navController.navigate(AppRoute.Notifications.route) },
                            modifier = Modifier.size(42.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Notifications,
                                contentDescription = i18n.t("common.notifications"),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    if (state.serverSyncing) {
                        // While a server sync runs, the spinner replaces the sync button, so there
                        // is no refresh button to press until it ends.
                        Box(
                            modifier = Modifier.padding(end = 12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = MaterialTheme.colorScheme.primary,
                                strokeWidth = 2.dp
                            )
                        }
                    } else {
                        // Disabled when state.hasInternetAccess is false; the button stays visible
                        // but cannot start a refresh offline.
                        OutlinedButton(
                            onClick = actions::refreshNow,
                            shape = RoundedCornerShape(20.dp),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                            modifier = Modifier.padding(end = 6.dp).height(32.dp),
                            enabled = state.hasInternetAccess
                        ) {
                            Icon(Icons.Filled.Sync, contentDescription = i18n.t("common.sync"), modifier = Modifier.size(14.dp), tint = BelteRixDashboardTheme.WarningChipFg)
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = i18n.t("common.sync"),
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colorScheme.surface,
                    titleContentColor = colorScheme.onSurface
                )
            )
        },
        bottomBar = {
            // Floating bottom nav: rounded surface inset from the screen edges.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(26.dp),
                    color = Color.White,
                    shadowElevation = 6.dp
                ) {
                    // Receives the same tab list and controller as the rest of the shell, so tab
                    // selection follows currentRoute from the shared back stack.
                    ShellNavigationBar(
                        tabs = shellTabs,
                        currentRoute = currentRoute,
                        extras = colors,
                        scheme = colorScheme,
                        navController = navController
                    )
                }
            }
        },
        containerColor = colorScheme.background
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            builder = shellNavGraph(
                state = state,
                actions = actions,
                navController = navController,
                lowStockParts = lowStockParts,
                canReadVehicleRecords = canReadVehicleSnapshot,
                canRegisterVehicle = canRegisterVehicle,
                canReadCustomers = canReadCustomers,
                canReadUsers = canReadUsers,
                canReadSales = canReadSales,
                canReadInventory = canReadInventory,
                canReadRepair = canAccessRepairBoard,
                pendingSync = pendingSync,
                conflictSync = conflictSync,
                allowedTopLevelRoutes = allowedTopLevelRoutes,
                startDestination = startDestination
            )
        )
    }
}

/**
 * Pops every entry above the graph's start destination, then navigates to route. With restoreState
 * true, the popped stack is saved and any saved stack for route is brought back; launchSingleTop
 * stops a second copy of route being stacked on top of an existing one.
 */
internal fun NavHostController.navigateToRoot(route: String, restoreState: Boolean = true) {
    navigate(route) {
        // findStartDestination walks nested graphs down to their leaf start, so the pop target is
        // a real destination id and not a nested graph's id.
        popUpTo(graph.findStartDestination().id) { saveState = restoreState }
        launchSingleTop = true
        this.restoreState = restoreState
    }
}

/** The same navigation for callers that pass the controller as an argument. */
@JvmName("navigateControllerToRoot")
internal fun navigateToRoot(navController: NavHostController, route: String, restoreState: Boolean = true) {
    // Forwards unchanged, keeping the same default of restoring state.
    navController.navigateToRoot(route, restoreState)
}

/** Language toggle pill (EN/বাং). */
@Composable
internal fun LanguageToggle(
    language: AppLanguage,
    onSelect: (AppLanguage) -> Unit
) {
    // Colors are read at this level and passed down, so each pill only decides whether to apply
    // the colour it was given.
    val colorScheme = MaterialTheme.colorScheme
    val colors = BelteRixThemeExtras.colors
    // A 999.dp corner radius is larger than the pill's height, which yields fully rounded ends at
    // any size.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = colorScheme.surfaceVariant.copy(alpha = 0.6f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each option is selected by equality with the current language; EN highlights in the
            // warning colour and BN in the success colour.
            LanguagePill(
                label = "EN",
                selected = language == AppLanguage.EN,
                activeColor = colors.warning,
                onClick = { onSelect(AppLanguage.EN) }
            )
            // onSelect is called even when this language is already selected; any deduplication is
            // left to the caller.
            LanguagePill(
                label = "বাং",
                selected = language == AppLanguage.BN,
                activeColor = colors.success,
                onClick = { onSelect(AppLanguage.BN) }
            )
        }
    }
}

/**
 * A selected pill tints its background with the active colour at 18% alpha and draws bold text in
 * the full colour; an unselected pill has a transparent background and medium-weight text in
 * onSurfaceVariant.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LanguagePill(
    label: String,
    selected: Boolean,
    activeColor: Color,
    onClick: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(999.dp),
        color = if (selected) activeColor.copy(alpha = 0.18f) else Color.Transparent
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium.copy(
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
            ),
            color = if (selected) activeColor else colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}
