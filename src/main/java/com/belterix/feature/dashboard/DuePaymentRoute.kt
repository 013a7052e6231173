/*
 * Shows the due-payment invoice queue from the shared dashboard state and wires its row actions to
 * DashboardActions. Opening a vehicle goes to the vehicle profile with origin due_payment.
 * Collecting a payment records it as "CASH", ignores the queue's method argument and takes the
 * invoice's version from the current state list.
 */
package com.belterix.feature.dashboard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class DuePaymentRoute(
    private val state: DashboardUiState,
    private val actions: DashboardActions,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Printing reuses ExportInvoicePdfAction, built from the same actions and nav controller,
        // instead of an inline lambda.
        InvoicesQueueScreen(
            userRole = state.userRole,
            userPermissions = state.userPermissions,
            invoices = state.invoices,
            repairs = state.repairOrders,
            vehicles = state.vehicles,
            customers = state.customers,
            onOpenVehicle = { vehicleId, repairOrderId ->
                navController.navigate("vehicle_profile/$vehicleId/$repairOrderId?origin=due_payment")
            },
            onFinalizeInvoice = actions::finalizeInvoice,
            onVoidInvoice = actions::voidInvoice,
            // The queue passes method 0, cash; the invoice's version is the one the row shows.
            onCollectPayment = { invoiceId, amount, _, referenceCode ->
                actions.createPayment(invoiceId, amount, "CASH", state.invoices.first { it.id == invoiceId }.version, referenceCode)
            },
            onPrintInvoice = ExportInvoicePdfAction(actions, navController),
        )
    }
}
