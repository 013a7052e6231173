/*
 * Builds two billing queue screens: one for repair orders waiting to be invoiced, paid or
 * delivered, and one for invoices grouped by status. Each screen checks the user's permissions,
 * indexes vehicles, customers and repairs or invoices by id, then filters the incoming lists by a
 * search query and a TODAY/WEEK/MONTH window into status buckets. Each bucket is drawn as a
 * QueueSection holding one QueueRow per entry. Row buttons run the screen's suspend callbacks in
 * QueueRow's coroutine scope behind a busy flag, and the screen then stores an action message.
 * Helpers at the end parse amount strings, compute the money still due and build display labels.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belterix.core.security.GarageAction
import com.belterix.core.security.PermissionEngine
import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.i18n.LocalBelteRixI18n
import com.belterix.ui.i18n.localizedPlateNumber
import com.belterix.ui.i18n.localizedVehicleTitle
import com.belterix.ui.theme.BelteRixThemeExtras
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.launch

/** Queue for COMPLETED and INVOICED repair orders awaiting billing/delivery work. */
@Composable
fun ReadyForBillingScreen(
    userRole: String?,
    userPermissions: Set<String>,
    repairs: List<RepairOrderUi>,
    invoices: List<InvoiceUi>,
    vehicles: List<VehicleUi>,
    customers: List<CustomerUi>,
    onOpenVehicle: (vehicleId: String, repairId: String?) -> Unit,
    onCreateInvoice: suspend (repairOrderId: String) -> Unit,
    onCollectPayment: suspend (invoiceId: String, amount: Double, paymentMethod: Int, referenceCode: String?) -> Unit,
    onMarkDelivered: suspend (repairId: String, expectedVersion: Int) -> Unit
) {
    val i18n = LocalBelteRixI18n.current
    val colorScheme = MaterialTheme.colorScheme
    // Permissions are checked again on every recomposition. A false result does not hide a row; it
    // leaves that row's button disabled and shows the locked reason.
    val canCreateInvoice = PermissionEngine.can(GarageAction.BILLING_CREATE_INVOICE, userRole, userPermissions)
    val canCollectPayment = PermissionEngine.can(GarageAction.BILLING_COLLECT_PAYMENT, userRole, userPermissions)
    // Marking a car delivered needs the repair status-change permission, not a billing permission.
    val canMarkDelivered = PermissionEngine.can(GarageAction.REPAIR_CHANGE_STATUS, userRole, userPermissions)
    var query by remember { mutableStateOf("") }
    // Holds one of the three option strings drawn by the period buttons below. Any value other
    // than WEEK or MONTH is treated as a one-day window.
    var period by remember { mutableStateOf("TODAY") }
    // Holds the label of the last action, shown as a line above the sections. It is set only after
    // a callback returns normally, and this screen never clears it.
    var actionMessage by remember { mutableStateOf<String?>(null) }
    val vehicleById = remember(vehicles) { vehicles.associateBy { it.id } }
    val customerById = remember(customers) { customers.associateBy { it.id } }
    // associateBy keeps the last entry for a repeated key. If two invoices share a repairOrderId,
    // only the later one in the list is used for that repair.
    val invoiceByRepair = remember(invoices) { invoices.associateBy { it.repairOrderId } }
    // Earliest creation time still shown for the selected period.
    val since = remember(period) { System.currentTimeMillis() - (when (period) { "WEEK" -> 7L; "MONTH" -> 30L; else -> 1L } * 24L * 60L * 60L * 1000L) }
    // The query is trimmed and lower-cased with Locale.ROOT, and then matched as a substring. A
    // blank query matches every repair.
    fun matchesQuery(repair: RepairOrderUi): Boolean {
        val needle = query.trim().lowercase(Locale.ROOT)
        if (needle.isBlank()) return true
        val vehicle = vehicleById[repair.vehicleId]
        // The customer is found through the vehicle's customerId. If the vehicle is unknown, no
        // customer is found and only the complaint text can match.
        val customer = vehicle?.customerId?.let { customerById[it] }
        // Make and model are joined and trimmed so that a query such as "make model" can match.
        // Missing fields add empty strings, which never contain a non-blank needle.
        return listOf(vehicle?.plateNumber.orEmpty(), "${vehicle?.make.orEmpty()} ${vehicle?.model.orEmpty()}".trim(), customer?.name.orEmpty(), customer?.phone.orEmpty(), repair.complaint)
            .any { it.lowercase(Locale.ROOT).contains(needle) }
    }
    // since is remembered only by period, so the cutoff is fixed when the period is chosen and
    // does not move while the screen stays open. With WEEK it is now minus 7 × 86,400,000 =
    // 604,800,000 ms. Only COMPLETED repairs created after that time are listed here.
    val readyRepairs = remember(repairs, invoices, query, since) { repairs.filter { it.createdAt >= since && it.status == "COMPLETED" && matchesQuery(it) } }
    // An INVOICED repair is listed only if its invoice exists and still has money due. For
    // example, total "500" and paid "200" give 300 due, so the repair is listed. A missing invoice
    // makes the `== true` test false.
    val awaitingPaymentRepairs = remember(repairs, invoices, query, since) { repairs.filter { it.createdAt >= since && matchesQuery(it) && it.status == "INVOICED" && (invoiceByRepair[it.id]?.let { inv -> dueAmount(inv) > 0.0 } == true) } }
    // An INVOICED repair is listed here when its invoice status is PAID or PARTIAL. Repairs
    // without an invoice are left out.
    val readyToDeliverRepairs = remember(repairs, invoices, query, since) { repairs.filter { it.createdAt >= since && matchesQuery(it) && it.status == "INVOICED" && (invoiceByRepair[it.id]?.let { inv -> inv.status == "PAID" || inv.status == "PARTIAL" } == true) } }

    // Everything is one lazy list. Each item block below is one entry, so whole sections scroll as
    // single units.
    LazyColumn(modifier = Modifier.fillMaxSize().background(colorScheme.background).padding(2.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Text(i18n.t("dashboard.readyForBilling.title"), style = MaterialTheme.typography.titleLarge, color = colorScheme.onSurface)
            Text(i18n.t("dashboard.readyForBilling.subtitle"), color = colorScheme.onSurfaceVariant)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The selected period is drawn as a filled Button and the others as outlined
                // buttons. Here the labels are the raw option strings.
                listOf("TODAY", "WEEK", "MONTH").forEach { option ->
                    if (period == option) {
                        Button(onClick = { period = option }) { Text(option) }
                    } else {
                        OutlinedButton(onClick = { period = option }) { Text(option) }
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // The tiles show the sizes of the three filtered lists, so they follow both the
                // query and the period.
                QueueMetricTile("Ready", readyRepairs.size.toString(), Modifier.weight(1f))
                QueueMetricTile("Awaiting payment", awaitingPaymentRepairs.size.toString(), Modifier.weight(1f))
                QueueMetricTile("Ready to deliver", readyToDeliverRepairs.size.toString(), Modifier.weight(1f))
            }
        }
        item {
            // Each keystroke changes query, which is a key of the remembered lists above, so all
            // three lists are filtered again.
            OutlinedTextField(value = query, onValueChange = { query = it }, label = { Text(i18n.t("dashboard.search")) }, placeholder = { Text(i18n.t("dashboard.searchPlaceholder")) }, singleLine = true, leadingIcon = { Text("⌕") }, modifier = Modifier.fillMaxWidth())
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AttentionChip(i18n.t("dashboard.readyForBilling.ready"), readyRepairs.size)
                AttentionChip(i18n.t("dashboard.readyForBilling.awaitingPayment"), awaitingPaymentRepairs.size)
                AttentionChip(i18n.t("dashboard.readyForBilling.readyToDeliver"), readyToDeliverRepairs.size)
            }
        }
        // The message item is added only when a message exists, so the list has no empty gap
        // before the first action.
        actionMessage?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.primary) } }

        item {
            QueueSection(title = i18n.t("dashboard.readyForBilling.ready"), count = readyRepairs.size, emptyText = i18n.t("dashboard.readyForBilling.statusNoReady")) {
                readyRepairs.forEach { repair ->
                    val vehicle = vehicleById[repair.vehicleId]
                    val customer = vehicle?.customerId?.let { customerById[it] }
                    // The amount line shows the repair's creation time cut to its first 16
                    // characters (date, hours and minutes), with the T replaced by a space.
                    // onPrimary is suspend and runs inside QueueRow's busy guard.
                    QueueRow(title = "${displayVehicleName(vehicle)} | ${displayPlateCustomer(vehicle, customer, i18n)}", subtitle = repair.complaint, status = i18n.t("dashboard.readyForBilling.status.ready"), amountText = "${i18n.t("common.label.foundAt")} ${repair.foundAt.substring(0, minOf(16, repair.foundAt.length)).replace("T", " ")}", primaryLabel = i18n.t("dashboard.readyForBilling.action.createInvoice"), primaryEnabled = canCreateInvoice, primaryLockedReason = i18n.t("permission.locked.billing"), onPrimary = {
                        onCreateInvoice(repair.id)
                        actionMessage = i18n.t("dashboard.readyForBilling.action.createInvoice")
                    }, secondaryLabel = i18n.t("action.open"), onSecondary = { onOpenVehicle(repair.vehicleId, repair.id) })
                }
            }
        }
        item {
            QueueSection(title = i18n.t("dashboard.readyForBilling.awaitingPayment"), count = awaitingPaymentRepairs.size, emptyText = i18n.t("dashboard.readyForBilling.statusNoAwaitingPayment")) {
                awaitingPaymentRepairs.forEach { repair ->
                    val vehicle = vehicleById[repair.vehicleId]
                    val customer = vehicle?.customerId?.let { customerById[it] }
                    val invoice = invoiceByRepair[repair.id]
                    val due = invoice?.let { dueAmount(it) } ?: 0.0
                    // The status shows the invoice's raw status when there is one, otherwise the
                    // repair's. Collecting is disabled when no invoice is found, whatever the
                    // permission says.
                    QueueRow(title = "${displayVehicleName(vehicle)} | ${displayPlateCustomer(vehicle, customer, i18n)}", subtitle = repair.complaint, status = invoice?.status ?: repair.status, amountText = "${i18n.t("dashboard.statusDue")}: ${money(due)} ${i18n.t("common.currency.syp")}", primaryLabel = i18n.t("dashboard.readyForBilling.action.collectPayment"), primaryEnabled = invoice != null && canCollectPayment, primaryLockedReason = i18n.t("permission.locked.billing"), onPrimary = {
                        invoice?.let {
                            // Collects the whole amount still due, as computed at composition,
                            // with payment method 0 and no reference code.
                            onCollectPayment(it.id, due, 0, null)
                            actionMessage = i18n.t("dashboard.readyForBilling.action.collectPayment")
                        }
                    }, secondaryLabel = i18n.t("action.open"), onSecondary = { onOpenVehicle(repair.vehicleId, repair.id) })
                }
            }
        }
        item {
            QueueSection(title = i18n.t("dashboard.readyForBilling.readyToDeliver"), count = readyToDeliverRepairs.size, emptyText = i18n.t("dashboard.readyForBilling.statusNoReadyToDeliver")) {
                readyToDeliverRepairs.forEach { repair ->
                    val vehicle = vehicleById[repair.vehicleId]
                    val customer = vehicle?.customerId?.let { customerById[it] }
                    // No amount line is shown. repair.version is passed as the expected version
                    // for the delivery update.
                    QueueRow(title = "${displayVehicleName(vehicle)} | ${displayPlateCustomer(vehicle, customer, i18n)}", subtitle = repair.complaint, status = invoiceByRepair[repair.id]?.status ?: repair.status, amountText = null, primaryLabel = i18n.t("dashboard.readyForBilling.action.markDelivered"), primaryEnabled = canMarkDelivered, primaryLockedReason = i18n.t("permission.locked.repair"), onPrimary = {
                        onMarkDelivered(repair.id, repair.version)
                        actionMessage = i18n.t("dashboard.readyForBilling.action.markDelivered")
                    }, secondaryLabel = i18n.t("action.open"), onSecondary = { onOpenVehicle(repair.vehicleId, repair.id) })
                }
            }
        }
    }
}

/**
 * Lists invoices in draft, unpaid/partial, paid and archived (void or refunded) sections. Each
 * section offers finalize, collect, void, print or open actions as permissions allow.
 */
@Composable
fun InvoicesQueueScreen(
    userRole: String?,
    userPermissions: Set<String>,
    invoices: List<InvoiceUi>,
    repairs: List<RepairOrderUi>,
    vehicles: List<VehicleUi>,
    customers: List<CustomerUi>,
    onOpenVehicle: (vehicleId: String, repairId: String?) -> Unit,
    onFinalizeInvoice: suspend (invoiceId: String, expectedVersion: Int) -> Unit,
    onVoidInvoice: suspend (invoiceId: String, expectedVersion: Int, reason: String) -> Unit,
    onCollectPayment: suspend (invoiceId: String, amount: Double, paymentMethod: Int, referenceCode: String?) -> Unit,
    onPrintInvoice: suspend (invoiceId: String) -> Unit
) {
    val i18n = LocalBelteRixI18n.current
    val colorScheme = MaterialTheme.colorScheme
    val canCreateInvoice = PermissionEngine.can(GarageAction.BILLING_CREATE_INVOICE, userRole, userPermissions)
    val canCollectPayment = PermissionEngine.can(GarageAction.BILLING_COLLECT_PAYMENT, userRole, userPermissions)
    val canVoidInvoice = PermissionEngine.can(GarageAction.BILLING_VOID_INVOICE, userRole, userPermissions)
    // Drafts are visible to anyone who can create invoices or has plain billing view.
    val canViewDraft = canCreateInvoice || PermissionEngine.can(GarageAction.BILLING_VIEW, userRole, userPermissions)
    // The archive is visible with the void permission or with the inventory cost-view permission.
    val canViewArchive = PermissionEngine.can(GarageAction.BILLING_VOID_INVOICE, userRole, userPermissions) || PermissionEngine.can(GarageAction.INVENTORY_VIEW_COST, userRole, userPermissions)
    val repairById = remember(repairs) { repairs.associateBy { it.id } }
    val vehicleById = remember(vehicles) { vehicles.associateBy { it.id } }
    val customerById = remember(customers) { customers.associateBy { it.id } }
    var query by remember { mutableStateOf("") }
    var period by remember { mutableStateOf("TODAY") }
    var actionMessage by remember { mutableStateOf<String?>(null) }
    // Earliest due date still shown for the selected period.
    val since = remember(period) { System.currentTimeMillis() - (when (period) { "WEEK" -> 7L * 24L * 60L * 60L * 1000L; "MONTH" -> 30L * 24L * 60L * 60L * 1000L; else -> 24L * 60L * 60L * 1000L }) }
    // Search follows the chain invoice → repair → vehicle → customer. A broken link at any step
    // leaves only the invoice number and whatever was found before it searchable.
    fun matchesQuery(invoice: InvoiceUi): Boolean {
        val needle = query.trim().lowercase(Locale.ROOT)
        if (needle.isBlank()) return true
        val repair = repairById[invoice.repairOrderId]
        val vehicle = repair?.vehicleId?.let { vehicleById[it] }
        val customer = vehicle?.customerId?.let { customerById[it] }
        return listOf(invoice.invoiceNumber.orEmpty(), vehicle?.plateNumber.orEmpty(), "${vehicle?.make.orEmpty()} ${vehicle?.model.orEmpty()}".trim(), customer?.name.orEmpty(), customer?.phone.orEmpty()).any { it.lowercase(Locale.ROOT).contains(needle) }
    }
    // Only the query match is remembered. The period filter and the status buckets below are
    // computed again on every composition.
    val matching = remember(invoices, repairs, vehicles, customers, query) { invoices.filter { matchesQuery(it) } }
    // Invoices with no due date, or a due date of 0, are kept for every period. For others, with
    // TODAY the cutoff is now minus 86,400,000 ms, so an invoice due tomorrow passes.
    val recent = matching.filter { (it.dueDate ?: 0L) == 0L || (it.dueDate ?: 0L) >= since }
    // The buckets test exact status strings, so they never overlap. An invoice with any other
    // status appears in none of them.
    val drafts = recent.filter { it.status == "DRAFT" }
    val due = recent.filter { it.status == "UNPAID" || it.status == "PARTIAL" }
    val paid = recent.filter { it.status == "PAID" }
    val archived = recent.filter { it.status == "VOID" || it.status == "REFUNDED" }

    LazyColumn(modifier = Modifier.fillMaxSize().background(colorScheme.background).padding(2.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Text(i18n.t("dashboard.invoicesQueue.title"), style = MaterialTheme.typography.titleLarge, color = colorScheme.onSurface)
            Text(i18n.t("dashboard.invoicesQueue.subtitle"), color = colorScheme.onSurfaceVariant)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("TODAY", "WEEK", "MONTH").forEach { option ->
                    val label = i18n.t("dashboard.period.${option.lowercase(Locale.ROOT)}")
                    if (period == option) {
                        Button(onClick = { period = option }) { Text(label) }
                    } else {
                        OutlinedButton(onClick = { period = option }) { Text(label) }
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                QueueMetricTile(i18n.t("dashboard.invoicesQueue.unpaid"), due.size.toString(), Modifier.weight(1f))
                QueueMetricTile(i18n.t("dashboard.invoicesQueue.draft"), drafts.size.toString(), Modifier.weight(1f))
                QueueMetricTile(i18n.t("dashboard.invoicesQueue.paid"), paid.size.toString(), Modifier.weight(1f))
            }
        }
        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text(i18n.t("dashboard.search")) },
                placeholder = { Text(i18n.t("dashboard.searchPlaceholder")) },
                singleLine = true,
                leadingIcon = { Text("⌕") },
                modifier = Modifier.fillMaxWidth()
            )
        }
        actionMessage?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.primary) } }
        // Without permission the whole draft section is left out, rather than shown as locked.
        if (canViewDraft) {
            item {
                QueueSection(i18n.t("dashboard.invoicesQueue.draft"), drafts.size, i18n.t("dashboard.invoicesQueue.statusDraftEmpty")) {
                    drafts.forEach { invoice ->
                        val repair = repairById[invoice.repairOrderId]
                        val vehicle = repair?.vehicleId?.let { vehicleById[it] }
                        val customer = vehicle?.customerId?.let { customerById[it] }
                        val finalize = i18n.t("dashboard.invoicesQueue.action.finalize")
                        // The subtitle falls back to the invoice id when the invoice has no
                        // number.
                        QueueRow(title = "${displayVehicleName(vehicle)} | ${displayPlateCustomer(vehicle, customer, i18n)}", subtitle = "Invoice #${invoice.invoiceNumber ?: invoice.id}", status = i18n.t("dashboard.invoicesQueue.status.draft"), amountText = "${i18n.t("dashboard.amount")}: ${money(amount(invoice.totalAmount))} ${i18n.t("common.currency.syp")}", primaryLabel = finalize, primaryEnabled = canCreateInvoice, primaryLockedReason = i18n.t("permission.locked.billing"), onPrimary = {
                            onFinalizeInvoice(invoice.id, invoice.version)
                            actionMessage = finalize
                        }, secondaryLabel = i18n.t("action.open"), onSecondary = { onOpenVehicle(repair?.vehicleId ?: "", invoice.repairOrderId) })
                    }
                }
            }
        }
        item {
            // This scope belongs to this list item, so print jobs started from it are cancelled
            // when the item leaves composition.
            val printScope = rememberCoroutineScope()
            QueueSection(i18n.t("dashboard.invoicesQueue.unpaid"), due.size, i18n.t("dashboard.invoicesQueue.statusNoUnpaid")) {
                due.forEach { invoice ->
                    val repair = repairById[invoice.repairOrderId]
                    val vehicle = repair?.vehicleId?.let { vehicleById[it] }
                    val customer = vehicle?.customerId?.let { customerById[it] }
                    val collect = i18n.t("dashboard.invoicesQueue.action.collectPayment")
                    val void = i18n.t("dashboard.invoicesQueue.action.voidInvoice")
                    val print = i18n.t("dashboard.invoicesQueue.action.print")
                    // The status label is chosen from PARTIAL versus UNPAID. The amount due is
                    // computed again from the total and paid strings.
                    QueueRow(title = "${displayVehicleName(vehicle)} | ${displayPlateCustomer(vehicle, customer, i18n)}", subtitle = "Invoice #${invoice.invoiceNumber ?: invoice.id}", status = if (invoice.status == "PARTIAL") i18n.t("dashboard.invoicesQueue.status.partial") else i18n.t("dashboard.invoicesQueue.status.unpaid"), amountText = "${i18n.t("dashboard.invoicesQueue.amountDue")}: ${money(dueAmount(invoice))} ${i18n.t("common.currency.syp")}", primaryLabel = collect, primaryEnabled = canCollectPayment, primaryLockedReason = i18n.t("permission.locked.billing"), onPrimary = {
                        onCollectPayment(invoice.id, dueAmount(invoice), 0, null)
                        actionMessage = collect
                    }, secondaryLabel = void, secondaryEnabled = canVoidInvoice, secondaryLockedReason = i18n.t("permission.locked.billing"), onSecondary = {
                        onVoidInvoice(invoice.id, invoice.version, "Queue void")
                        actionMessage = void
                    })
                    // The print button sits outside QueueRow, so QueueRow's busy flag does not
                    // disable it. It is always enabled and runs in the item's own scope.
                    LockedActionButton(print, true, null, primary = false) {
                        printScope.launch {
                            onPrintInvoice(invoice.id)
                            actionMessage = print
                        }
                    }
                }
            }
        }
        item {
            val printScope = rememberCoroutineScope()
            QueueSection(i18n.t("dashboard.invoicesQueue.paid"), paid.size, i18n.t("dashboard.invoicesQueue.statusNoPaid")) {
                paid.forEach { invoice ->
                    val repair = repairById[invoice.repairOrderId]
                    val vehicle = repair?.vehicleId?.let { vehicleById[it] }
                    val customer = vehicle?.customerId?.let { customerById[it] }
                    val void = i18n.t("dashboard.invoicesQueue.action.voidInvoice")
                    val print = i18n.t("dashboard.invoicesQueue.action.print")
                    // The amount line shows the paid time when updatedAt is known. Otherwise it
                    // shows the bare total, with no label and no currency.
                    QueueRow(title = "${displayVehicleName(vehicle)} | ${displayPlateCustomer(vehicle, customer, i18n)}", subtitle = "Invoice #${invoice.invoiceNumber ?: invoice.id}", status = i18n.t("dashboard.invoicesQueue.status.paid"), amountText = invoice.paidDate?.let { "${i18n.t("calendar.paidLabel")}: ${it.substring(0, minOf(16, it.length)).replace("T", " ")}" } ?: money(amount(invoice.totalAmount)), primaryLabel = i18n.t("action.open"), primaryEnabled = true, primaryLockedReason = null, onPrimary = { onOpenVehicle(repair?.vehicleId ?: "", invoice.repairOrderId) }, secondaryLabel = void, secondaryEnabled = canVoidInvoice, secondaryLockedReason = i18n.t("permission.locked.billing"), onSecondary = {
                        onVoidInvoice(invoice.id, invoice.version, "Queue void")
                        actionMessage = void
                    })
                    LockedActionButton(print, true, null, primary = false) {
                        printScope.launch {
                            onPrintInvoice(invoice.id)
                            actionMessage = print
                        }
                    }
                }
            }
        }
        // Without permission the archive section is left out entirely.
        if (canViewArchive) {
            item {
                QueueSection(i18n.t("dashboard.invoicesQueue.archive"), archived.size, i18n.t("dashboard.invoicesQueue.statusNoArchive")) {
                    archived.forEach { invoice ->
                        val repair = repairById[invoice.repairOrderId]
                        val vehicle = repair?.vehicleId?.let { vehicleById[it] }
                        val status = if (invoice.status == "VOID") i18n.t("dashboard.invoicesQueue.status.void") else i18n.t("dashboard.invoicesQueue.status.refunded")
                        // The primary button keeps its default enabled state, so any viewer can
                        // open the vehicle. Passing null for both secondary arguments hides the
                        // second button.
                        QueueRow(title = "${displayVehicleName(vehicle)} | ${displayPlateCustomer(vehicle, vehicle?.customerId?.let { customerById[it] }, i18n)}", subtitle = "Invoice #${invoice.invoiceNumber ?: invoice.id}", status = status, amountText = money(amount(invoice.totalAmount)), primaryLabel = i18n.t("action.open"), onPrimary = { onOpenVehicle(repair?.vehicleId ?: "", invoice.repairOrderId) }, secondaryLabel = null, onSecondary = null)
                    }
                }
            }
        }
    }
}

/**
 * Shows a title with its count in brackets. When count is 0 it shows emptyText and skips content,
 * so callers must pass the size of the same list that content iterates.
 */
@Composable
internal fun QueueSection(title: String, count: Int, emptyText: String, content: @Composable ColumnScope.() -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    Card(colors = CardDefaults.cardColors(containerColor = colorScheme.surface), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("$title ($count)", style = MaterialTheme.typography.titleMedium)
            if (count == 0) {
                Text(emptyText, color = colorScheme.onSurfaceVariant)
            } else {
                content()
            }
        }
    }
}

/**
 * Draws one queue entry: title, subtitle, status badge, an optional amount line and one or two
 * action buttons. Both actions share one busy flag, so only one of them runs at a time in this
 * row.
 */
@Composable
internal fun QueueRow(
    title: String,
    subtitle: String,
    status: String,
    amountText: String?,
    primaryLabel: String,
    primaryEnabled: Boolean = true,
    primaryLockedReason: String? = null,
    onPrimary: suspend () -> Unit,
    secondaryLabel: String?,
    secondaryEnabled: Boolean = true,
    secondaryLockedReason: String? = null,
    onSecondary: (suspend () -> Unit)?
) {
    val colorScheme = MaterialTheme.colorScheme
    val customColors = BelteRixThemeExtras.colors
    // The scope is tied to this row's composition. A running action is cancelled if the row leaves
    // the screen.
    val rowScope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // A second tap while an action runs is ignored. The finally block clears busy whether the
    // action returns, throws or is cancelled.
    fun launch(action: suspend () -> Unit) { if (busy) return; busy = true; rowScope.launch { try { action() } finally { busy = false } } }

    Card(colors = CardDefaults.cardColors(containerColor = customColors.surfaceElevated), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleSmall)
                    Text(subtitle, color = colorScheme.onSurfaceVariant)
                }
                Badge(status)
            }
            if (amountText != null) Text(amountText, color = colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val buttonMinHeight = 48.dp
                // While busy, the primary label reads "Working..." and both buttons are disabled.
                LockedActionButton(if (busy) "Working..." else primaryLabel, primaryEnabled && !busy, primaryLockedReason, primary = true, modifier = Modifier.weight(1f).heightIn(min = buttonMinHeight)) { launch(onPrimary) }
                // The secondary button is drawn only when both its label and its callback are
                // non-null.
                if (secondaryLabel != null && onSecondary != null) LockedActionButton(secondaryLabel, secondaryEnabled && !busy, secondaryLockedReason, primary = false, modifier = Modifier.weight(1f).heightIn(min = buttonMinHeight)) { launch(onSecondary) }
            }
        }
    }
}

/**
 * Draws a filled button when primary is true and an outlined one otherwise. A caption under it
 * gives the locked reason when the button is disabled.
 */
@Composable
private fun LockedActionButton(label: String, enabled: Boolean, lockedReason: String?, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (primary) {
            Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(label) }
        } else {
            OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(label) }
        }
        // The caption appears only when the button is disabled and a non-blank reason was given.
        if (!enabled && !lockedReason.isNullOrBlank()) Text("Locked: $lockedReason", color = colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Badge(status: String) {
    val colorScheme = MaterialTheme.colorScheme
    val customColors = BelteRixThemeExtras.colors
    // Colors are chosen by matching the upper-cased text. Callers pass raw statuses in some places
    // and translated labels in others, and any text that matches no key gets the default
    // surfaceVariant colors.
    val (background, foreground) = when (status.uppercase(Locale.ROOT)) {
        "INVOICED" -> colorScheme.surfaceVariant to colorScheme.primary
        "DRAFT" -> colorScheme.surfaceVariant to colorScheme.primary
        "UNPAID" -> colorScheme.errorContainer to colorScheme.onErrorContainer
        "OVERDUE" -> colorScheme.errorContainer to colorScheme.onErrorContainer
        "PARTIAL" -> customColors.lowStockChipBackground to customColors.lowStockChipForeground
        "PAID" -> colorScheme.primaryContainer to colorScheme.onPrimaryContainer
        "VOIDED" -> colorScheme.surfaceVariant to colorScheme.onSurfaceVariant
        "REFUNDED" -> colorScheme.surfaceVariant to colorScheme.onSurfaceVariant
        "READY" -> colorScheme.primaryContainer to colorScheme.onPrimaryContainer
        "READY FOR PICKUP" -> colorScheme.primaryContainer to colorScheme.onPrimaryContainer
        else -> colorScheme.surfaceVariant to colorScheme.onSurfaceVariant
    }
    // The 999.dp corner radius is larger than the chip's height, which rounds the ends into a pill
    // shape.
    Box(modifier = Modifier
        .background(background, RoundedCornerShape(999.dp))
        .padding(horizontal = 10.dp, vertical = 4.dp)) {
        Text(status, color = foreground, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Amounts arrive as strings. Anything that does not parse as a number, such as an empty string,
 * counts as 0.0.
 */
internal fun amount(value: String): Double = value.toDoubleOrNull() ?: 0.0
/**
 * Clamped at zero, so overpayment never shows as negative. For example, total "150" and paid "200"
 * give max(0, −50) = 0.
 */
internal fun dueAmount(invoice: InvoiceUi): Double = maxOf(0.0, amount(invoice.totalAmount) - amount(invoice.paidAmount))
/**
 * Counts whole calendar days, using UTC dates, that the due date lies before today. It returns 0
 * when there is no due date, or when the due date is today or later.
 */
internal fun overdueDays(invoice: InvoiceUi): Int {
    val due = invoice.dueDate ?: return 0
    val today = Instant.now().atZone(ZoneOffset.UTC).toLocalDate()
    val dueDate = Instant.ofEpochMilli(due).atZone(ZoneOffset.UTC).toLocalDate()
    // For example, a due date three UTC days before today gives 3.
    return if (dueDate.isBefore(today)) ChronoUnit.DAYS.between(dueDate, today).toInt() else 0
}
/**
 * Locale.US keeps the decimal separator a dot with two decimals, so 1234.5 becomes "1234.50".
 */
internal fun money(value: Double): String = String.format(Locale.US, "%.2f", value)

/**
 * When the repair was taken in: its creation time as an ISO-8601 UTC timestamp, e.g.
 * "2024-05-01T09:30:00Z".
 */
private val RepairOrderUi.foundAt: String get() = Instant.ofEpochMilli(createdAt).toString()

/**
 * A paid invoice last changed when it was paid, so its update time stands for the paid time. Null
 * when the time is unknown (0).
 */
private val InvoiceUi.paidDate: String? get() = updatedAt.takeIf { it > 0L }?.let { Instant.ofEpochMilli(it).toString() }

/**
 * Make and model are trimmed and blanks are dropped before joining with one space. A null vehicle,
 * or blank make and model, gives "-".
 */
private fun displayVehicleName(vehicle: VehicleUi?): String =
    listOf(vehicle?.make?.trim().orEmpty(), vehicle?.model?.trim().orEmpty()).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "-" }

/**
 * The plate is localized for the current language. A blank result falls back to the translated
 * "plate not set" text.
 */
internal fun displayPlate(vehicle: VehicleUi?, i18n: BelteRixI18n): String {
    val raw = localizedPlateNumber(vehicle?.plateNumber, i18n.currentLanguage)
    return raw.ifBlank { i18n.t("display.plateNotSet") }
}

/**
 * The vehicle title falls back to "-" when make and model are missing. The owner name falls back
 * to a translated "unknown owner" label.
 */
internal fun displayVehicleCustomer(vehicle: VehicleUi?, customer: CustomerUi?, i18n: BelteRixI18n): String =
    "${localizedVehicleTitle(vehicle?.make, vehicle?.model, "-")} · ${customer?.name ?: i18n.t("display.unknownOwner")}"

/**
 * Joins the localized plate and the owner name with a middle dot. Both queue screens use this as
 * the second half of each row title.
 */
internal fun displayPlateCustomer(vehicle: VehicleUi?, customer: CustomerUi?, i18n: BelteRixI18n): String =
    "${displayPlate(vehicle, i18n)} · ${customer?.name ?: i18n.t("display.unknownOwner")}"

/**
 * Draws a small card with a label above a large value. Callers give each tile weight 1f, so the
 * three tiles share the row width equally.
 */
@Composable
private fun QueueMetricTile(label: String, value: String, modifier: Modifier = Modifier) {
    val colorScheme = MaterialTheme.colorScheme
    Card(colors = CardDefaults.cardColors(containerColor = colorScheme.surface), modifier = modifier) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text(label, color = colorScheme.onSurfaceVariant)
            Text(value, color = colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
        }
    }
}
