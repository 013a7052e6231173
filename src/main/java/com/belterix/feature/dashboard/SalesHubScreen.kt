package com.belterix.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belterix.core.security.GarageAction
import com.belterix.core.security.PermissionEngine
import com.belterix.ui.i18n.LocalBelteRixI18n
import java.util.Locale

/**
 * The "sales" tab: the counter's billing queues, or the direct sale of parts to a vehicle found or
 * quick-created by plate, switched by [SalesHubMode]. The counter comes first.
 */
@Composable
internal fun SalesHubScreen(
    state: DashboardUiState,
    actions: DashboardActions,
    onOpenVehicle: (vehicleId: String, repairId: String?) -> Unit,
    onPrintInvoice: suspend (invoiceId: String) -> Unit,
) {
    val i18n = LocalBelteRixI18n.current
    val colorScheme = MaterialTheme.colorScheme
    val mode = remember { mutableStateOf(SalesHubMode.BILLING_ONLY) }
    val canCreateInvoice = PermissionEngine.can(GarageAction.BILLING_CREATE_INVOICE, state.userRole, state.userPermissions)
    val canCollectPayment = PermissionEngine.can(GarageAction.BILLING_COLLECT_PAYMENT, state.userRole, state.userPermissions)
    val canVoidInvoice = PermissionEngine.can(GarageAction.BILLING_VOID_INVOICE, state.userRole, state.userPermissions)
    val canMarkDelivered = PermissionEngine.can(GarageAction.REPAIR_CHANGE_STATUS, state.userRole, state.userPermissions)

    // Counter: the queues split the repairs and invoices by status, as the billing screens do.
    val actionMessage = remember { mutableStateOf("") }
    val repairById = remember(state.repairOrders) { state.repairOrders.associateBy { it.id } }
    val vehicleById = remember(state.vehicles) { state.vehicles.associateBy { it.id } }
    val customerById = remember(state.customers) { state.customers.associateBy { it.id } }
    val invoiceByRepair = remember(state.invoices) { state.invoices.mapNotNull { invoice -> invoice.repairOrderId?.let { it to invoice } }.toMap() }
    val readyRepairs = state.repairOrders.filter { it.status == "COMPLETED" }
    val awaitingPaymentRepairs = state.repairOrders.filter { it.status == "INVOICED" && (invoiceByRepair[it.id]?.let { inv -> dueAmount(inv) > 0.0 } == true) }
    val readyToDeliverRepairs = state.repairOrders.filter { it.status == "INVOICED" && (invoiceByRepair[it.id]?.let { inv -> inv.status == "PAID" || inv.status == "PARTIAL" } == true) }
    val drafts = state.invoices.filter { it.status == "DRAFT" }
    val due = state.invoices.filter { it.status == "UNPAID" || it.status == "PARTIAL" }
    val paid = state.invoices.filter { it.status == "PAID" }
    val archived = state.invoices.filter { it.status == "VOID" || it.status == "REFUNDED" }
    // The rows pass the invoice's version; a row without a method collects cash.
    val collectPayment: suspend (String, Double, Int?, String?) -> Unit = { invoiceId, amount, version, method ->
        actions.createPayment(invoiceId, amount, method ?: "CASH", version ?: state.invoices.first { it.id == invoiceId }.version)
    }
    val markDelivered: suspend (String, Int) -> Unit = { repairOrderId, version -> actions.transitionRepairStatus(repairOrderId, "DELIVERED", version, null) }

    // Direct sale: the vehicle by plate.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val plateInput = remember { mutableStateOf("") }
    val normalizedPlateInput = remember { derivedStateOf { plateInput.value.trim().uppercase(Locale.ROOT) } }
    val selectedVehicle = remember { mutableStateOf<DirectSaleVehicleUi?>(null) }
    val vehicleMatches = remember { mutableStateOf(emptyList<DirectSaleVehicleUi>()) }
    val searchVehicles = remember(actions) { actions.searchDirectSaleVehiclesReference() }
    LaunchedEffect(normalizedPlateInput.value) {
        vehicleMatches.value = normalizedPlateInput.value.takeIf { it.isNotBlank() }?.let { runCatching { searchVehicles(it) }.getOrNull() }.orEmpty()
    }

    LazyColumn(modifier = Modifier.fillMaxSize().background(colorScheme.background).padding(2.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Text(i18n.t("sales.billing"), style = MaterialTheme.typography.titleLarge, color = colorScheme.onSurface)
            Text(i18n.t("sales.billingSubtitle"), color = colorScheme.onSurfaceVariant)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(SalesHubMode.BILLING_ONLY to "sales.counter", SalesHubMode.DIRECT_ONLY to "sales.directSale").forEach { (option, key) ->
                    if (mode.value == option) {
                        Button(onClick = { mode.value = option }) { Text(i18n.t(key)) }
                    } else {
                        OutlinedButton(onClick = { mode.value = option }) { Text(i18n.t(key)) }
                    }
                }
            }
        }
        if (mode.value == SalesHubMode.BILLING_ONLY) {
            if (actionMessage.value.isNotBlank()) item { Text(actionMessage.value, color = colorScheme.primary) }
            item { ReadyForBillingItem(i18n, readyRepairs, vehicleById, customerById, canCreateInvoice, actions::createInvoice, actionMessage, onOpenVehicle).Content(this) }
            item { ReadyForBillingAwaitingItem(awaitingPaymentRepairs, vehicleById, customerById, invoiceByRepair, i18n, canCollectPayment, collectPayment, actionMessage, onOpenVehicle) }
            item { ReadyForBillingItemContent(i18n, readyToDeliverRepairs, vehicleById, customerById, invoiceByRepair, canMarkDelivered, markDelivered, actionMessage, onOpenVehicle) }
            item { InvoicesQueueItem(i18n, drafts, repairById, vehicleById, customerById, canCreateInvoice, actions::finalizeInvoice, actionMessage, onOpenVehicle)(this) }
            item { InvoicesQueueItemLambda(i18n, due, repairById, vehicleById, customerById, canCollectPayment, canVoidInvoice, collectPayment, actionMessage, actions::voidInvoice, onPrintInvoice)() }
            paidInvoicesItem(i18n, paid, repairById, vehicleById, customerById, canVoidInvoice, onPrintInvoice, actionMessage, onOpenVehicle, actions::voidInvoice)
            archivedInvoicesItem(i18n, archived, repairById, vehicleById, customerById, onOpenVehicle)
        } else {
            item {
                OutlinedTextField(
                    value = plateInput.value,
                    onValueChange = DirectSalePlateInputChangeHandler(plateInput, selectedVehicle, message),
                    label = { Text(i18n.t("vehicle.plate")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            selectedVehicle.value?.let { vehicle ->
                item { Text(i18n.t("sales.selectedVehicle", vars = mapOf("plate" to vehicle.plateNumber)), style = MaterialTheme.typography.titleMedium) }
            } ?: run {
                items(vehicleMatches.value, key = { it.id }) { vehicle ->
                    OutlinedButton(onClick = VehicleSelectAction(vehicle, selectedVehicle, plateInput), modifier = Modifier.fillMaxWidth()) {
                        Text(listOf(vehicle.plateNumber, vehicle.make, vehicle.model).filter { it.isNotBlank() }.joinToString(" · "))
                    }
                }
                if (normalizedPlateInput.value.isNotBlank()) item {
                    Button(
                        onClick = DirectSaleCreateAction(scope, busy, { checkNotNull(actions.quickCreateDirectSaleVehicle(it)) }, normalizedPlateInput, selectedVehicle, plateInput, message),
                        enabled = !busy.value
                    ) { DirectSaleCreateLabel(normalizedPlateInput) }
                }
            }
            message.value?.let { item { Text(it, color = colorScheme.primary) } }
        }
    }
}
