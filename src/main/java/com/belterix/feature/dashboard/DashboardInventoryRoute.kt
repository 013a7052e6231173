/*
 * Shows the dashboard's inventory screen: role, permissions, parts and transactions come from the
 * shared dashboard state, and each inventory action goes straight to the dashboard's action
 * handler.
 */
package com.belterix.feature.dashboard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.belterix.feature.inventory.InventoryPartUi
import com.belterix.feature.inventory.InventoryScreen

/**
 * The low-stock list arrives as its own argument instead of being read from the state.
 */
@Composable
fun AnimatedContentScope.DashboardInventoryRoute(
    state: DashboardUiState,
    lowStockParts: List<InventoryPartUi>,
    actions: DashboardActions,
    backStackEntry: NavBackStackEntry
) {
    InventoryScreen(
        role = state.userRole,
        permissions = state.userPermissions,
        parts = state.parts,
        lowStockParts = lowStockParts,
        transactions = state.inventoryTransactions,
        onCreatePart = actions::createPart,
        onPurchaseStock = actions::purchaseStock,
        onReturnStock = actions::returnStock,
        onAdjustStock = actions::adjustStock,
        onRefresh = actions::refreshInventory
    )
}
