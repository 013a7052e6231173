/*
 * Builds the sales tab as one LazyColumn whose rows depend on a remembered mode. In counter mode,
 * it derives status-based queues of repairs and invoices from DashboardUiState and hands them to
 * the queue item classes, with permission flags and callbacks into DashboardActions. In
 * direct-sale mode, it runs a plate search, a part picker and an editable list of draft lines,
 * then creates the sale and shows an output panel for the resulting invoice. All editing state is
 * held with remember, not saved, so it lasts only while this composable stays in composition and
 * survives switching modes.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belterix.core.security.GarageAction
import com.belterix.core.security.PermissionEngine
import com.belterix.ui.i18n.LocalBelteRixI18n
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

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
    // Starts on the counter whenever the screen enters composition.
    val mode = remember { mutableStateOf(SalesHubMode.BILLING_ONLY) }
    // The permission flags are recomputed on every recomposition from the role and permission set
    // in state. They gate individual buttons further down rather than the whole tab.
    val canCreateInvoice = PermissionEngine.can(GarageAction.BILLING_CREATE_INVOICE, state.userRole, state.userPermissions)
    val canCollectPayment = PermissionEngine.can(GarageAction.BILLING_COLLECT_PAYMENT, state.userRole, state.userPermissions)
    val canVoidInvoice = PermissionEngine.can(GarageAction.BILLING_VOID_INVOICE, state.userRole, state.userPermissions)
    // Delivery is gated by the repair status-change permission, not a billing one, because
    // markDelivered and the panel's delivery buttons call transitionRepairStatus.
    val canMarkDelivered = PermissionEngine.can(GarageAction.REPAIR_CHANGE_STATUS, state.userRole, state.userPermissions)

    // Counter: the queues split the repairs and invoices by status, as the billing screens do.
    val actionMessage = remember { mutableStateOf("") }
    // Each lookup map is rebuilt only when its source list changes. If two items share an id,
    // associateBy keeps the last one.
    val repairById = remember(state.repairOrders) { state.repairOrders.associateBy { it.id } }
    val vehicleById = remember(state.vehicles) { state.vehicles.associateBy { it.id } }
    val customerById = remember(state.customers) { state.customers.associateBy { it.id } }
    // Invoices without a repair order are dropped. When several invoices point at one repair,
    // toMap keeps the last in list order, so the queues see only that one.
    val invoiceByRepair = remember(state.invoices) { state.invoices.mapNotNull { invoice -> invoice.repairOrderId?.let { it to invoice } }.toMap() }
    // These filters run on every recomposition. An INVOICED repair with no entry in
    // invoiceByRepair appears in neither the awaiting nor the ready-to-deliver list.
    val readyRepairs = state.repairOrders.filter { it.status == "COMPLETED" }
    // The two INVOICED filters test different fields, so they can overlap. For example, a PARTIAL
    // invoice with 40.0 still due puts its repair both here and in the deliver queue below.
    val awaitingPaymentRepairs = state.repairOrders.filter { it.status == "INVOICED" && (invoiceByRepair[it.id]?.let { inv -> dueAmount(inv) > 0.0 } == true) }
    val readyToDeliverRepairs = state.repairOrders.filter { it.status == "INVOICED" && (invoiceByRepair[it.id]?.let { inv -> inv.status == "PAID" || inv.status == "PARTIAL" } == true) }
    // An invoice whose status is none of DRAFT, UNPAID, PARTIAL, PAID, VOID or REFUNDED falls into
    // no queue. The fallback version in collectPayment is looked up with first, so the invoice id
    // must be present in state.invoices.
    val drafts = state.invoices.filter { it.status == "DRAFT" }
    val due = state.invoices.filter { it.status == "UNPAID" || it.status == "PARTIAL" }
    val paid = state.invoices.filter { it.status == "PAID" }
    val archived = state.invoices.filter { it.status == "VOID" || it.status == "REFUNDED" }
    // The rows pass the invoice's version; a row without a method collects cash.
    val collectPayment: suspend (String, Double, Int?, String?) -> Unit = { invoiceId, amount, version, method ->
        actions.createPayment(invoiceId, amount, method ?: "CASH", version ?: state.invoices.first { it.id == invoiceId }.version)
    }
    // The version supplied by the row is passed through unchanged, with null as the last argument.
    val markDelivered: suspend (String, Int) -> Unit = { repairOrderId, version -> actions.transitionRepairStatus(repairOrderId, "DELIVERED", version, null) }

    // Direct sale: the vehicle by plate.
    val scope = rememberCoroutineScope()
    // One busy flag is shared by quick-create, the sale button and the output panel's actions.
    // While any of these runs, every button that reads it is disabled.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val plateInput = remember { mutableStateOf("") }
    // derivedStateOf recomputes only when plateInput changes. For example, " ab12cd " becomes
    // "AB12CD", and Locale.ROOT keeps upper-casing independent of the device language.
    val normalizedPlateInput = remember { derivedStateOf { plateInput.value.trim().uppercase(Locale.ROOT) } }
    val selectedVehicle = remember { mutableStateOf<DirectSaleVehicleUi?>(null) }
    val vehicleMatches = remember { mutableStateOf(emptyList<DirectSaleVehicleUi>()) }
    // The search function is taken once per actions instance, so the effect below calls a stable
    // reference.
    val searchVehicles = remember(actions) { actions.searchDirectSaleVehiclesReference() }
    // Each change of the normalized plate cancels the running search and starts a new one. A blank
    // plate, or a search that throws, leaves an empty match list rather than showing an error.
    LaunchedEffect(normalizedPlateInput.value) {
        vehicleMatches.value = normalizedPlateInput.value.takeIf { it.isNotBlank() }?.let { runCatching { searchVehicles(it) }.getOrNull() }.orEmpty()
    }
    // Direct sale: the parts and the draft lines.
    val partPickerOpen = remember { mutableStateOf(false) }
    val partQuery = remember { mutableStateOf("") }
    val saleLines = remember { mutableStateListOf<DirectSaleDraftLine>() }
    // A blank query keeps every part. Otherwise a part matches, case-insensitively, by name or by
    // SKU, and a part with no SKU can match only by name.
    val filteredParts = state.parts.filter { part ->
        val needle = partQuery.value.trim()
        needle.isBlank() || part.name.contains(needle, ignoreCase = true) || part.sku?.contains(needle, ignoreCase = true) == true
    }
    // Direct sale: the new invoice's output dialog, with its payment editor.
    val context = LocalContext.current
    val outputInvoice = remember { mutableStateOf<DirectSaleInvoiceUi?>(null) }
    val showOutputDialog = remember { mutableStateOf(false) }
    val localMessage = remember { mutableStateOf("") }
    val showPaymentEditor = remember { mutableStateOf(false) }
    val paymentAmount = remember { mutableStateOf("") }
    val paymentMethod = remember { mutableStateOf("CASH") }
    val paymentReference = remember { mutableStateOf("") }
    val paymentWaiverAmount = remember { mutableStateOf("") }
    val paymentWaiverReason = remember { mutableStateOf("") }

    // Read into a local val so the panel lambda below captures a smart-cast non-null invoice after
    // the null check.
    val invoice = outputInvoice.value
    // The new invoice's output panel: preview, print/share, WhatsApp, payment, delivery and finish.
    val outputPanel: (@Composable () -> Unit)? = if (!showOutputDialog.value || invoice == null) null else { {
        // The invoice from the sale result is matched by id against the live state list. Until
        // state contains it, the due amount, payment editor and delivery buttons stay hidden.
        val liveInvoice = state.invoices.firstOrNull { it.id == invoice.id }
        // The vehicle's open job, if it has one, is delivered and closed from here.
        val activeRepair = liveInvoice?.vehicleId?.let { vehicleId ->
            state.repairOrders.firstOrNull { it.vehicleId == vehicleId && it.status !in setOf("CLOSED", "CANCELLED") }
        }
        val onSuccess: (String) -> Unit = { message.value = it }
        // Clearing both the flag and the invoice removes the panel, so the next sale starts a
        // fresh one.
        val onDismiss = { showOutputDialog.value = false; outputInvoice.value = null }
        // Every PDF action in the panel goes through prepareInvoicePdf with the current context.
        val onGenerateInvoicePdf: suspend (String) -> File = { actions.prepareInvoicePdf(it, context) }
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Falls back to the invoice id while no invoice number is assigned.
                Text(invoice.invoiceNumber ?: invoice.id, style = MaterialTheme.typography.titleMedium)
                Text(i18n.t("activeWork.invoiceOutputHint"))
                liveInvoice?.let { Text(i18n.t("billing.dueAmount", vars = mapOf("amount" to money(dueAmount(it))))) }
                if (localMessage.value.isNotBlank()) Text(localMessage.value, color = colorScheme.primary)
                // printShareInvoiceLauncher returns the click handler itself. The WhatsApp button
                // below instead launches its suspend action in the screen scope directly.
                OutlinedButton(onClick = printShareInvoiceLauncher(scope, busy, onGenerateInvoicePdf, invoice, onSuccess, context, localMessage)) {
                    Text(i18n.t("activeWork.printSharePdf"))
                }
                OutlinedButton(onClick = { scope.launch { whatsAppInvoiceAction(busy, onGenerateInvoicePdf, invoice, onSuccess, context, localMessage) } }) {
                    Text(i18n.t("activeWork.sendWhatsapp"))
                }
                if (liveInvoice != null && canCollectPayment) {
                    OutlinedButton(onClick = TogglePaymentEditorAction(showPaymentEditor)) { Text(i18n.t("vehicle.collectPayment")) }
                    if (showPaymentEditor.value) {
                        OutlinedTextField(paymentAmount.value, PaymentAmountChangeHandler(paymentAmount), label = { Text(i18n.t("activeWork.amount")) }, singleLine = true)
                        OutlinedTextField(paymentMethod.value, PaymentMethodChangeHandler(paymentMethod), label = { Text(i18n.t("activeWork.paymentMethod")) }, singleLine = true)
                        OutlinedTextField(paymentReference.value, PaymentReferenceChangeHandler(paymentReference), label = { Text(i18n.t("activeWork.referenceOptional")) }, singleLine = true)
                        OutlinedTextField(paymentWaiverAmount.value, { paymentWaiverAmount.value = it }, label = { Text(i18n.t("activeWork.negotiatedDiscount")) }, singleLine = true)
                        OutlinedTextField(paymentWaiverReason.value, PaymentWaiverReasonSetter(paymentWaiverReason), label = { Text(i18n.t("activeWork.discountReason")) }, singleLine = true)
                        // The due amount is taken at composition time and handed to the action.
                        // Waivers go through WaiveInvoiceCall, and payments use the typed method,
                        // or CASH when the field is blank.
                        Button(
                            onClick = CollectPaymentAction(
                                dueAmount(liveInvoice), scope, paymentAmount, paymentWaiverAmount, localMessage, liveInvoice, WaiveInvoiceCall(actions),
                                { invoiceId, amount, version, reference -> actions.createPayment(invoiceId, amount, paymentMethod.value.ifBlank { "CASH" }, version, reference) },
                                onSuccess, busy, paymentWaiverReason, paymentReference, showPaymentEditor
                            ),
                            enabled = !busy.value
                        ) { Text(i18n.t("common.save")) }
                    }
                }
                // Only one of the two buttons shows. A DELIVERED job offers closing, and any other
                // open status offers delivery.
                if (activeRepair != null && canMarkDelivered) {
                    if (activeRepair.status == "DELIVERED") {
                        OutlinedButton(onClick = CloseJobAction(activeRepair, scope, busy, actions::transitionRepairStatus, onSuccess, localMessage)) { Text(i18n.t("vehicle.closeJob")) }
                    } else {
                        OutlinedButton(onClick = MarkDeliveredClick(activeRepair, scope, busy, actions::transitionRepairStatus, onSuccess, localMessage)) { Text(i18n.t("vehicle.markDelivered")) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = DirectSaleInvoiceOutputDialogSubmitAction(scope, busy, onGenerateInvoicePdf, invoice, onSuccess, context, localMessage), enabled = !busy.value) {
                        Text(i18n.t("activeWork.previewInvoice"))
                    }
                    // True only when the live invoice is found and nothing is due. An invoice not
                    // yet in state counts as not paid up.
                    val paidUp = liveInvoice?.let { dueAmount(it) <= 0.0 } == true
                    TextButton(onClick = FinishJobClick(scope, paidUp, activeRepair, onSuccess, onDismiss, canMarkDelivered, busy, actions::transitionRepairStatus, localMessage)) { Text("Finish") }
                }
            }
        }
    } }

    // Both modes share this one list. Only the title and the mode toggle rows appear in both.
    LazyColumn(modifier = Modifier.fillMaxSize().background(colorScheme.background).padding(2.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Text(i18n.t("sales.billing"), style = MaterialTheme.typography.titleLarge, color = colorScheme.onSurface)
            Text(i18n.t("sales.billingSubtitle"), color = colorScheme.onSurfaceVariant)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The selected mode shows as a filled button and the other as an outlined one.
                // Clicking either simply sets the mode.
                listOf(SalesHubMode.BILLING_ONLY to "sales.counter", SalesHubMode.DIRECT_ONLY to "sales.directSale").forEach { (option, key) ->
                    if (mode.value == option) {
                        Button(onClick = { mode.value = option }) { Text(i18n.t(key)) }
                    } else {
                        OutlinedButton(onClick = { mode.value = option }) { Text(i18n.t(key)) }
                    }
                }
            }
        }
        // Leaving direct-sale mode removes its rows, but their remembered state is kept for when
        // the user switches back.
        if (mode.value == SalesHubMode.BILLING_ONLY) {
            if (actionMessage.value.isNotBlank()) item { Text(actionMessage.value, color = colorScheme.primary) }
            item { ReadyForBillingItem(i18n, readyRepairs, vehicleById, customerById, canCreateInvoice, actions::createInvoice, actionMessage, onOpenVehicle).Content(this) }
            item { ReadyForBillingAwaitingItem(awaitingPaymentRepairs, vehicleById, customerById, invoiceByRepair, i18n, canCollectPayment, collectPayment, actionMessage, onOpenVehicle) }
            item { ReadyForBillingItemContent(i18n, readyToDeliverRepairs, vehicleById, customerById, invoiceByRepair, canMarkDelivered, markDelivered, actionMessage, onOpenVehicle) }
            item { InvoicesQueueItem(i18n, drafts, repairById, vehicleById, customerById, canCreateInvoice, actions::finalizeInvoice, actionMessage, onOpenVehicle)(this) }
            item { DueInvoicesQueueItem(i18n, due, repairById, vehicleById, customerById, canCollectPayment, canVoidInvoice, collectPayment, actionMessage, actions::voidInvoice, onPrintInvoice)() }
            // These two are called directly in the list scope rather than inside an item block.
            paidInvoicesItem(i18n, paid, repairById, vehicleById, customerById, canVoidInvoice, onPrintInvoice, actionMessage, onOpenVehicle, actions::voidInvoice)
            archivedInvoicesItem(i18n, archived, repairById, vehicleById, customerById, onOpenVehicle)
        } else {
            // While open, the output panel sits above the plate field.
            outputPanel?.let { item { it() } }
            item {
                OutlinedTextField(
                    value = plateInput.value,
                    onValueChange = DirectSalePlateInputChangeHandler(plateInput, selectedVehicle, message),
                    label = { Text(i18n.t("vehicle.plate")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // let returns the item call's Unit, never null, so the run branch executes only when
            // no vehicle is selected. That branch shows the search matches and the quick-create
            // button.
            selectedVehicle.value?.let { vehicle ->
                item { Text(i18n.t("sales.selectedVehicle", vars = mapOf("plate" to vehicle.plateNumber)), style = MaterialTheme.typography.titleMedium) }
            } ?: run {
                // Vehicle ids must be unique within the results, because LazyColumn rejects
                // duplicate keys.
                items(vehicleMatches.value, key = { it.id }) { vehicle ->
                    OutlinedButton(onClick = VehicleSelectAction(vehicle, selectedVehicle, plateInput), modifier = Modifier.fillMaxWidth()) {
                        // Blank make or model values are dropped, so a vehicle with neither shows
                        // its plate alone, without separators.
                        Text(listOf(vehicle.plateNumber, vehicle.make, vehicle.model).filter { it.isNotBlank() }.joinToString(" · "))
                    }
                }
                // checkNotNull turns a null result from quickCreateDirectSaleVehicle into an
                // IllegalStateException inside the action.
                if (normalizedPlateInput.value.isNotBlank()) item {
                    Button(
                        onClick = DirectSaleCreateAction(scope, busy, { checkNotNull(actions.quickCreateDirectSaleVehicle(it)) }, normalizedPlateInput, selectedVehicle, plateInput, message),
                        enabled = !busy.value
                    ) { DirectSaleCreateLabel(normalizedPlateInput) }
                }
            }
            message.value?.let { item { Text(it, color = colorScheme.primary) } }
            item {
                OutlinedButton(onClick = OpenPartPicker(partPickerOpen)) { DirectSaleAddPartLabel(saleLines) }
            }
            // The picker is a list of its own: its rows and the draft lines share part ids as keys.
            if (partPickerOpen.value) {
                item {
                    OutlinedTextField(
                        value = partQuery.value,
                        onValueChange = DirectSalePartQueryChanged(partQuery),
                        label = { Text(i18n.t("activeWork.searchParts")) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                item {
                    // The 360dp cap is needed because a vertically scrolling lazy list nested in
                    // another one without a bounded height throws at measure time.
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = DirectSalePartList(filteredParts, saleLines, message, partPickerOpen))
                }
            }
            // The quantity and price handlers write a modified copy of this row's line back at
            // this row's index.
            itemsIndexed(saleLines, key = DirectSaleLineKey) { index, line ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(line.name, style = MaterialTheme.typography.titleSmall)
                        Text(line.stockLabel, color = colorScheme.onSurfaceVariant)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(line.quantityText, SaleLineQuantityChanged(saleLines, index, line), label = { Text(i18n.t("vehicle.quantity")) }, singleLine = true, modifier = Modifier.weight(1f))
                            OutlinedTextField(line.unitPriceText, SaleLineUnitPriceChanged(saleLines, index, line), label = { Text(i18n.t("vehicle.unitPrice")) }, singleLine = true, modifier = Modifier.weight(1f))
                        }
                        // RemoveLine receives the same index the row was composed with.
                        TextButton(onClick = RemoveLine(saleLines, index)) { Text(i18n.t("common.delete")) }
                    }
                }
            }
            // The sale action receives the output invoice and dialog flag, which are the two
            // values that make the output panel appear above.
            item {
                Button(
                    onClick = DirectSaleCreateClick(saleLines, scope, selectedVehicle, message, busy, actions::createDirectSale, outputInvoice, showOutputDialog, partQuery),
                    enabled = !busy.value
                ) { DirectSaleButtonLabel(busy) }
            }
        }
    }

}
