/*
 * Builds the active-work screen for one repair order from the navigation entry's arguments and the
 * shared dashboard state. It reads the vehicle, repair order and origin arguments and resolves the
 * matching vehicle, customer, repair order, invoice and part options from DashboardUiState. It
 * then passes these, with DashboardActions callbacks, into ActiveWorkScreen. A launched effect
 * asks for the order to be reconciled once both the vehicle and the order are found, and both back
 * and job-closed return by origin.
 */
package com.belterix.feature.dashboard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.belterix.feature.repair.ActiveWorkScreen
import com.belterix.feature.repair.WorkPartOptionUi

internal class ActiveWorkRoute(
    private val state: DashboardUiState,
    private val actions: DashboardActions,
    private val navController: NavHostController,
    private val allowedRoutes: Set<String>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val vehicleId = entry.arguments?.getString("vehicleId").orEmpty()
        val repairOrderId = entry.arguments?.getString("repairOrderId").orEmpty()
        // A missing or blank origin falls back to "repairs", so the back, job-closed and
        // vehicle-details paths always carry a non-empty origin.
        val origin = entry.arguments?.getString("origin").orEmpty().ifBlank { "repairs" }
        val vehicle = state.vehicles.firstOrNull { it.id == vehicleId }
        // The customer is reached only through a found vehicle's customerId; with no vehicle it
        // stays null.
        val customer = vehicle?.let { match -> state.customers.firstOrNull { it.id == match.customerId } }
        val repairOrder = state.repairOrders.firstOrNull { it.id == repairOrderId }
        // Matched by the invoice's repairOrderId, not its own id; if several invoices share one
        // order, the first in list order wins.
        val invoice = state.invoices.firstOrNull { it.repairOrderId == repairOrderId }
        // Each stock part is copied field for field into the screen's option type on every
        // composition.
        val availableParts =
            state.parts.map {
                WorkPartOptionUi(
                    id = it.id,
                    name = it.name,
                    sku = it.sku,
                    barcode = it.barcode,
                    currentStock = it.currentStock,
                    unitPrice = it.unitPrice,
                )
            }

        // The keys are the two ids plus three found/missing flags. The effect restarts when the
        // route changes or a lookup flips between null and non-null, such as an invoice appearing
        // after creation. It does not restart when a found record's fields change.
        LaunchedEffect(
            vehicleId,
            repairOrderId,
            vehicle == null,
            repairOrder == null,
            invoice == null,
        ) {
            // Reconciling needs both records; while either is missing, the effect does nothing
            // until a key flips.
            if (vehicle != null && repairOrder != null) {
                actions.reconcileRepairOrder(repairOrder.id)
            }
        }

        // Back and job-closed use the same origin-or-root navigation. Vehicle details forwards the
        // current origin in its query string, and the PDF actions get the nav controller's
        // context.
        ActiveWorkScreen(
            workflowMode = state.workflowMode,
            userRole = state.userRole,
            userPermissions = state.userPermissions,
            vehicle = vehicle,
            customer = customer,
            repairOrder = repairOrder,
            invoice = invoice,
            parts = availableParts,
            onBack = {
                OpenOriginOrRoot(
                    navController = navController,
                    allowedRoutes = allowedRoutes,
                    origin = origin,
                )()
            },
            onHome = {
                if (!navController.popBackStack("home", inclusive = false)) {
                    // popBackStack returns false when no home entry is on the back stack, so home
                    // is then opened as root instead.
                    navigateToRoot(navController, "home", false)
                }
            },
            onOpenVehicleDetails = { navController.navigate("vehicle_profile/$vehicleId/$repairOrderId?origin=$origin") },
            // A closed job leaves active work for where it was opened from.
            onJobClosed = {
                OpenOriginOrRoot(
                    navController = navController,
                    allowedRoutes = allowedRoutes,
                    origin = origin,
                )()
            },
            onLoadTransitions = actions::loadRepairTransitions,
            onLoadMechanics = actions::loadAssignableMechanics,
            onAssignMechanic = actions::assignRepairMechanic,
            onUpdateIssue = actions::updateRepairIssue,
            onLoadIssuePresets = actions::loadIssuePresets,
            onTransitionStatus = actions::transitionRepairStatus,
            onReconcileRepairOrder = actions::reconcileRepairOrder,
            onLoadRepairItems = actions::loadRepairItems,
            onLoadRepairVersion = actions::loadRepairVersion,
            onCreateRepairItem = actions::createRepairItem,
            onUpdateRepairItem = actions::updateRepairItem,
            onCreateInvoice = actions::createInvoice,
            onDeleteRepairItem = actions::deleteRepairItem,
            onCreatePayment = actions::createPayment,
            onWaiveInvoice = actions::waiveInvoice,
            onGenerateInvoicePdf = { invoiceId -> actions.prepareInvoicePdf(invoiceId, navController.context) },
            onPrintInvoicePdf = { invoiceId -> actions.exportInvoicePdf(invoiceId, navController.context) },
        )
    }
}
