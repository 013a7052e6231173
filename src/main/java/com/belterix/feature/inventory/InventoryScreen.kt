/*
 * Draws the stock screen and all of its dialogs from state that InventoryScreen remembers and
 * hands out by reference. Permission checks run through PermissionEngine on each recomposition and
 * reach rows, cards and the floating menu as plain booleans. The list, the floating menu and the
 * part dialogs write a part id or a StockQuickAction into shared states, and the dialog blocks at
 * the end of InventoryScreen read those same states to decide which dialog shows. Each confirm
 * launches a suspend helper in the remembered coroutine scope, passing it actionResult and the
 * state that closes its dialog. matchesQuery filters both the main list and the part picker inside
 * PartSelector.
 */
package com.belterix.feature.inventory

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.belterix.core.security.GarageAction
import com.belterix.core.security.PermissionEngine
import com.belterix.ui.theme.BelteRixThemeExtras
import com.journeyapps.barcodescanner.ScanContract
import kotlinx.coroutines.launch

// Menu labels; they match the titles of the dialogs they open.
internal const val addStockLabel = "Add Stock"
internal const val useStockLabel = "Use / Remove"
/**
 * Also the text of the return button on the part profile card, so that button and the return
 * dialog's title always read the same.
 */
internal const val returnStockLabel = "Return Stock"
internal const val createPartLabel = "Create Parts"

/**
 * Stock overview: scan and search, the low stock section, every part, and the stock dialogs. The
 * results of create, add, use and return all land in one message line under the search field.
 */
@Composable
fun InventoryScreen(
    role: String?,
    permissions: Set<String>,
    parts: List<InventoryPartUi>,
    lowStockParts: List<InventoryPartUi>,
    transactions: List<InventoryTransactionUi>,
    onCreatePart: suspend (String, String, Double, Double, Int, Int) -> String,
    onPurchaseStock: suspend (String, Int, Double) -> String,
    onReturnStock: suspend (String, Int, Double?, String, String, String) -> String,
    onAdjustStock: suspend (String, Int, String) -> String,
    onRefresh: suspend () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Scope bound to this composition: every confirm launches its suspend call here, and those
    // calls are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Gates every cost figure on this screen: the cost part of each row's price line, and the
    // average cost and last purchase lines of the profile card.
    val canSeeCost = PermissionEngine.can(GarageAction.INVENTORY_VIEW_COST, role, permissions)
    // Gates the floating button, the long press on a row and the add and return buttons on the
    // part profile.
    val canManageStock = PermissionEngine.can(GarageAction.INVENTORY_ADD_STOCK, role, permissions)
    // Both are false outside a repair or invoice flow unless the user is an admin; the menu then
    // only explains where these actions live.
    val canUseFromInventory = PermissionEngine.can(GarageAction.INVENTORY_USE_STOCK, role, permissions)
    val canReturnFromInventory = PermissionEngine.can(GarageAction.INVENTORY_RETURN_STOCK, role, permissions)
    // A new part carries its opening stock, so creating one needs the same right as adding stock.
    val canCreatePart = canManageStock

    // Shared by the search field, the scan launcher and the low stock section; each change
    // recomputes filteredParts below.
    val searchState = remember { mutableStateOf("") }
    // An empty or blank value hides the message row; a failed refresh on entry writes here too.
    val actionResult = remember { mutableStateOf("") }
    // Null means no stock dialog is open; otherwise the when block below picks the add, use or
    // return dialog from its value.
    val activeAction = remember { mutableStateOf<StockQuickAction?>(null) }
    val fabMenuOpen = remember { mutableStateOf(false) }
    val showCreatePartDialog = remember { mutableStateOf(false) }
    // A non-null id opens the part profile dialog, but only while that id still matches a part in
    // the current list.
    val selectedPartId = remember { mutableStateOf<String?>(null) }
    // A non-null id opens the quick actions dialog for that part, under the same rule as
    // selectedPartId.
    val quickActionsPartId = remember { mutableStateOf<String?>(null) }
    // One part id serves the add, use and return dialogs, so a part picked from its profile or
    // quick actions is already selected when the dialog opens.
    val stockPartId = remember { mutableStateOf("") }
    // Form values live at screen level, not inside the dialogs, so closing a dialog keeps what was
    // typed; dismissing only clears activeAction or a flag.
    val addQty = remember { mutableStateOf("") }
    val addUnitCost = remember { mutableStateOf("") }
    val useQty = remember { mutableStateOf("") }
    val useReason = remember { mutableStateOf("") }
    // Held as an Int driven by the minus and plus buttons rather than typed text, starting at 1.
    val returnQty = remember { mutableIntStateOf(1) }
    val returnUnitCost = remember { mutableStateOf("") }
    // Starts true, so the Back to shelf chip is selected when the return dialog first opens.
    val returnToShelf = remember { mutableStateOf(true) }
    val returnReferenceId = remember { mutableStateOf("") }
    val returnReason = remember { mutableStateOf("") }
    val newPartName = remember { mutableStateOf("") }
    val newPartSku = remember { mutableStateOf("") }
    val newPartUnitCost = remember { mutableStateOf("") }
    val newPartUnitPrice = remember { mutableStateOf("") }
    val newPartMinimumStock = remember { mutableStateOf("") }
    val newPartInitialStock = remember { mutableStateOf("") }

    // A scanned code becomes the search text; the list matches it against barcode and SKU too.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { searchState.value = it }
    }

    // Keyed on Unit, so the refresh runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        runCatching { onRefresh() }
            .onFailure { actionResult.value = it.message ?: "Unable to refresh inventory" }
    }

    // Recomputed only when the parts list or the search text changes; for example, the query " pad
    // " keeps a part named "Brake Pad".
    val filteredParts = remember(parts, searchState.value) { parts.filter { it.matchesQuery(searchState.value) } }

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(scheme.background)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { with(StockOverviewItem(scheme, scanLauncher, actionResult)) { invoke() } }
            item { InventorySearchItem(scheme, searchState) }
            // The row exists only while there is text, so writing an empty string into
            // actionResult removes it from the list.
            if (actionResult.value.isNotBlank()) {
                item { Text(actionResult.value, color = scheme.onSurfaceVariant) }
            }
            // The low stock list is passed through as received; this screen applies no
            // matchesQuery to it.
            InventoryLowStockSection(
                scheme = scheme,
                canSeeCost = canSeeCost,
                canManageStock = canManageStock,
                searchState = searchState,
                displayLowStock = lowStockParts,
                selectedPartId = selectedPartId,
                quickActionsPartId = quickActionsPartId,
            )
            item { SectionLabel("ALL PARTS") }
            // Shown both when the search matches nothing and when there are no parts at all; items
            // below then adds no rows.
            if (filteredParts.isEmpty()) {
                item { Text("No parts found", modifier = Modifier.padding(12.dp), color = scheme.onSurface) }
            }
            // Rows are keyed by part id, so ids must be unique, since LazyColumn rejects duplicate
            // keys.
            items(filteredParts, key = { it.id }) { part ->
                PartRow(
                    part,
                    canSeeCost,
                    canManageStock,
                    onClick = { selectedPartId.value = part.id },
                    onLongPress = { quickActionsPartId.value = part.id },
                )
            }
        }
        // canCreatePart equals canManageStock, so in practice the floating button appears only for
        // users who manage stock.
        if (canManageStock || canCreatePart) {
            Box(modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
                FloatingActionButton(onClick = FabMenuOpenSetter(fabMenuOpen), containerColor = scheme.primary) {
                    InventoryFabPlusLabel(scheme)
                }
                DropdownMenu(expanded = fabMenuOpen.value, onDismissRequest = CloseFabMenu(fabMenuOpen)) {
                    with(
                        FabMenuItems(
                            canManageStock,
                            activeAction,
                            fabMenuOpen,
                            actionResult,
                            canUseFromInventory,
                            canReturnFromInventory,
                            canCreatePart,
                            showCreatePartDialog,
                        )
                    ) { invoke() }
                }
            }
        }
    }

    // Only closes the dialog; the quantity, cost and reason typed so far stay in their states for
    // the next opening.
    val closeAction = { activeAction.value = null }
    // activeAction holds a single value, so at most one of the add, use and return dialogs is open
    // at any time.
    when (activeAction.value) {
        StockQuickAction.ADD -> InventoryDialog(onDismiss = closeAction) {
            AddStockDialogContent(parts, addQty, addUnitCost, stockPartId, closeAction) { partId, qty, unitCost ->
                scope.launch { purchaseStock(partId, qty, unitCost, onPurchaseStock, actionResult, activeAction) }
            }(this)
        }
        // The part is looked up again from stockPartId on every recomposition, and it is null
        // while no part is picked.
        StockQuickAction.USE -> InventoryDialog(onDismiss = closeAction) {
            UseStockDialogCardContent(
                parts = parts,
                partId = stockPartId,
                part = parts.firstOrNull { it.id == stockPartId.value },
                scheme = scheme,
                qty = useQty,
                reason = useReason,
                onDismiss = closeAction,
                onConfirm = { partId, qty, reason ->
                    scope.launch { useStock(parts, qty, reason, onAdjustStock, partId, actionResult, activeAction) }
                },
            )
        }
        StockQuickAction.RETURN -> InventoryDialog(onDismiss = closeAction) {
            ReturnStockDialogContent(
                parts = parts,
                scheme = scheme,
                partId = stockPartId,
                qty = returnQty,
                unitCost = returnUnitCost,
                toShelf = returnToShelf,
                referenceId = returnReferenceId,
                reason = returnReason,
                onDismiss = closeAction,
                onConfirm = { partId, qty, unitCost, toShelf, reference, reason ->
                    scope.launch {
                        // The helper's argument order differs from the dialog callback's, which
                        // reports part, quantity, unit cost, shelf flag, reference and reason;
                        // unitCost may be null.
                        returnStock(partId, qty, reference, reason, toShelf, onReturnStock, unitCost, actionResult, activeAction)
                    }
                },
            )
        }
        // No stock action is active, so no stock dialog is drawn.
        null -> Unit
    }

    // Driven by its own flag rather than activeAction, so it opens and closes independently of the
    // stock dialogs.
    if (showCreatePartDialog.value) {
        InventoryDialog(onDismiss = { showCreatePartDialog.value = false }) {
            CreatePartDialogContent(
                nameState = newPartName,
                skuState = newPartSku,
                unitCostState = newPartUnitCost,
                unitPriceState = newPartUnitPrice,
                minimumStockState = newPartMinimumStock,
                initialStockState = newPartInitialStock,
                onDismiss = { showCreatePartDialog.value = false },
                onConfirm = { name, sku, unitCost, unitPrice, minimumStock, initialStock ->
                    scope.launch {
                        // The action takes the SKU as text, so "no SKU" goes out as an empty one.
                        createPart(
                            name, unitCost, unitPrice, minimumStock, initialStock, sku,
                            { name, sku, unitCost, unitPrice, minimumStock, initialStock -> onCreatePart(name, sku.orEmpty(), unitCost, unitPrice, minimumStock, initialStock) },
                            actionResult,
                            showCreatePartDialog,
                        )
                    }
                },
            ).Content()
        }
    }

    // Picking a stock action from a part's profile or quick actions selects that part and closes
    // the part dialog first.
    val openStockAction = { part: InventoryPartUi, action: StockQuickAction ->
        stockPartId.value = part.id
        if (action == StockQuickAction.ADD) addUnitCost.value = part.avgCost.orEmpty()
        selectedPartId.value = null
        quickActionsPartId.value = null
        activeAction.value = action
    }
    // If a refresh drops the selected part from the list, firstOrNull yields null and the profile
    // dialog disappears without any other state change.
    parts.firstOrNull { it.id == selectedPartId.value }?.let { part ->
        val partTransactions = transactions.filter { it.partId == part.id }.sortedByDescending { it.createdAt }
        // The newest PURCHASE transaction's unit cost, or "-" when there is no purchase or its
        // cost is null; with purchases at two times, the later one's cost is shown.
        val lastBuy = partTransactions.firstOrNull { it.referenceType == "PURCHASE" }?.unitCost ?: "-"
        // The recent list below passes take(5) of this descending order, so the profile shows at
        // most the five newest transactions.
        InventoryDialog(onDismiss = { selectedPartId.value = null }) {
            PartProfileDialogColumnContent(
                part = part,
                scheme = scheme,
                onDismiss = { selectedPartId.value = null },
                canSeeCost = canSeeCost,
                lastBuy = lastBuy,
                canManageStock = canManageStock,
                onAdd = { openStockAction(part, StockQuickAction.ADD) },
                onReturn = { openStockAction(part, StockQuickAction.RETURN) },
                recent = partTransactions.take(5),
            )
        }
    }
    // View details swaps dialogs by clearing the quick actions id first and then setting the
    // profile id for the same part.
    parts.firstOrNull { it.id == quickActionsPartId.value }?.let { part ->
        InventoryDialog(onDismiss = { quickActionsPartId.value = null }) {
            PartQuickActionsDialogColumnContent(
                part = part,
                scheme = scheme,
                onViewDetails = {
                    quickActionsPartId.value = null
                    selectedPartId.value = part.id
                },
                canManageStock = canManageStock,
                onAddStock = { openStockAction(part, StockQuickAction.ADD) },
                onReturnStock = { openStockAction(part, StockQuickAction.RETURN) },
                onDismiss = { quickActionsPartId.value = null },
            )
        }
    }
}

/** Name, SKU or barcode contains the query, ignoring case; a blank query matches every part. */
private fun InventoryPartUi.matchesQuery(query: String): Boolean {
    // Surrounding spaces are dropped first, so a query of only spaces matches everything;
    // listOfNotNull skips a null SKU or barcode.
    val q = query.trim()
    return q.isBlank() || listOfNotNull(name, sku, barcode).any { it.contains(q, ignoreCase = true) }
}

/** A dialog whose content sits in one rounded card, as every inventory dialog body expects. */
@Composable
private fun InventoryDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // A back press or a tap outside the card goes to onDismiss, the same path as the dialog's own
    // cancel button.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            content = content,
        )
    }
}

/**
 * Return form: part, quantity (never below 1), unit cost, shelf or damaged, the repair or invoice
 * it came back from, and a reason.
 */
@Composable
private fun ColumnScope.ReturnStockDialogContent(
    parts: List<InventoryPartUi>,
    scheme: ColorScheme,
    partId: MutableState<String>,
    qty: MutableIntState,
    unitCost: MutableState<String>,
    toShelf: MutableState<Boolean>,
    referenceId: MutableState<String>,
    reason: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: (String, Int, Double?, Boolean, String, String) -> Unit,
) {
    // Fields run top to bottom: part, quantity stepper, unit cost, condition chips, reference and
    // reason, then cancel and confirm.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(returnStockLabel, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        // The picked id is written into the shared partId, so it also becomes the part preselected
        // in the add and use dialogs.
        PartSelector(
            title = "Parts",
            selectedId = partId.value,
            parts = parts,
            onPartSelected = ReturnStockDialogPartIdSetter(partId),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(onClick = ReturnStockDialogQtyDecrement(qty)) { Text("-") }
            Text(qty.intValue.toString(), color = scheme.onSurface, fontWeight = FontWeight.SemiBold)
            OutlinedButton(onClick = ReturnStockDialogQtyIncrement(qty)) { Text("+") }
        }
        OutlinedTextField(
            value = unitCost.value,
            onValueChange = ReturnUnitCostChangeHandler(unitCost),
            label = { Text("Unit Cost") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two chips read one Boolean, one as toShelf and the other as its negation, so
            // exactly one of them is always selected.
            FilterChip(
                selected = toShelf.value,
                onClick = ReturnStockDialogToShelfSetTrue(toShelf),
                label = { Text("Back to shelf") },
            )
            FilterChip(
                selected = !toShelf.value,
                onClick = ReturnStockDialogToShelfSetFalse(toShelf),
                label = { Text("Damaged") },
            )
        }
        OutlinedTextField(
            value = referenceId.value,
            onValueChange = ReturnStockDialogReferenceIdSetter(referenceId),
            label = { Text("Repair / Invoice reference") },
            trailingIcon = { ReturnStockSearchIcon(scheme) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = reason.value,
            onValueChange = ReturnReasonChangeHandler(reason),
            label = { Text("Reason") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("Cancel") }
            Button(
                onClick = remember(onConfirm, partId, qty, unitCost, toShelf, referenceId, reason) {
                    ReturnStockConfirmAction(onConfirm, partId, qty, unitCost, toShelf, referenceId, reason)
                },
                modifier = Modifier.weight(1f),
            ) { Text("Confirm") }
        }
    }
}

/**
 * Shows the selected part (or the title while none is chosen) and opens the part picker; the
 * picker's query is filtered here, since the picker does no filtering itself.
 */
@Composable
internal fun PartSelector(
    title: String,
    selectedId: String,
    parts: List<InventoryPartUi>,
    onPartSelected: (String) -> Unit,
) {
    // Each selector keeps its own open flag and query; the query stays as typed between openings
    // while the selector stays composed.
    var open by remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    // Null when selectedId is empty or matches no part, in which case the button shows the title
    // instead.
    val selected = parts.firstOrNull { it.id == selectedId }
    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
        Text(selected?.name ?: title, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    if (open) {
        Dialog(onDismissRequest = { open = false }) {
            Card(shape = RoundedCornerShape(16.dp)) {
                PartPickerContent(
                    scheme = MaterialTheme.colorScheme,
                    title = title,
                    query = query,
                    filtered = parts.filter { it.matchesQuery(query.value) },
                    extras = BelteRixThemeExtras.colors,
                    onSelect = { id ->
                        onPartSelected(id)
                        open = false
                    },
                    onDismiss = { open = false },
                )
            }
        }
    }
}

/**
 * Small semibold caption in the muted colour, used for list section headings such as ALL PARTS.
 */
@Composable
internal fun SectionLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
    )
}

/**
 * One part with its stock badge. A tap opens the part profile; a long press opens the quick stock
 * actions, which only users who manage stock get.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PartRow(
    part: InventoryPartUi,
    canSeeCost: Boolean,
    canManageStock: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val extras = BelteRixThemeExtras.colors
    // Checks run in order: with a minimum of 5, a stock of 0 or less is out of stock, 3 or 5 is
    // low, and 6 is in stock; the out check must come first because 0 is also at or below the
    // minimum.
    val status = when {
        part.currentStock <= 0 -> PartStockStatus("Out of stock", extras.danger.copy(alpha = 0.16f), extras.danger)
        part.currentStock <= part.minimumStock -> PartStockStatus("Low stock", extras.lowStockChipBackground, extras.lowStockChipForeground)
        else -> PartStockStatus("In stock", extras.okChipBackground, extras.okChipForeground)
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = if (canManageStock) onLongPress else null),
        colors = CardDefaults.cardColors(containerColor = extras.surfaceElevated),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(part.name, color = scheme.onSurface, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank SKU is treated like a missing one and its line is left out.
                part.sku?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                // Users without cost rights see only the price; a null average cost prints as "-".
                Text(
                    if (canSeeCost) "Price ${part.unitPrice} · Cost ${part.avgCost ?: "-"}" else "Price ${part.unitPrice}",
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("${part.currentStock} pcs", color = scheme.onSurface, fontWeight = FontWeight.SemiBold)
                // The 999dp corner radius is clamped to the chip's height, which gives it a pill
                // shape.
                Text(
                    status.label,
                    color = status.fg,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .background(status.bg, RoundedCornerShape(999.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                )
            }
        }
    }
}

/** Stock, price and, for users who may see cost, the average and last purchase cost. */
@Composable
internal fun PartStockAndPriceCard(canSeeCost: Boolean, scheme: ColorScheme, part: InventoryPartUi, lastBuy: String) {
    // The SKU line appears only for a non-blank SKU; lastBuy arrives already formatted by the
    // caller.
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        part.sku?.takeIf { it.isNotBlank() }?.let { Text("SKU: $it", color = scheme.onSurfaceVariant) }
        Text("Stock: ${part.currentStock} pcs (minimum ${part.minimumStock})", color = scheme.onSurface)
        Text("Price: ${part.unitPrice}", color = scheme.onSurface)
        if (canSeeCost) {
            Text("Average cost: ${part.avgCost ?: "-"}", color = scheme.onSurface)
            Text("Last buy: $lastBuy", color = scheme.onSurface)
        }
    }
}

/**
 * Add and return buttons side by side for users who manage stock; anyone else sees a short note in
 * their place.
 */
@Composable
internal fun PartStockActionsCard(canManageStock: Boolean, onAdd: () -> Unit, scheme: ColorScheme, onReturn: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (canManageStock) {
            Button(onClick = onAdd, modifier = Modifier.weight(1f)) { Text(addStockLabel) }
            OutlinedButton(onClick = onReturn, modifier = Modifier.weight(1f)) { Text(returnStockLabel) }
        } else {
            Text("Stock changes need inventory rights.", color = scheme.onSurfaceVariant)
        }
    }
}

/** The part's latest transactions, newest first, as the caller orders them. */
@Composable
internal fun PartRecentActivityCard(recent: List<InventoryTransactionUi>, scheme: ColorScheme) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Recent activity", color = scheme.onSurface, fontWeight = FontWeight.SemiBold)
        // With an empty list this note is the only row, since forEach then draws nothing.
        if (recent.isEmpty()) {
            Text("No transactions yet", color = scheme.onSurfaceVariant)
        }
        recent.forEach { txn ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // A null reason falls back to the transaction's reference type.
                Text(txn.reason ?: txn.referenceType, color = scheme.onSurfaceVariant, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A positive change gets an explicit plus sign; a negative one already carries its
                // minus, and zero shows as 0.
                Text(if (txn.quantityChange > 0) "+${txn.quantityChange}" else txn.quantityChange.toString(), color = scheme.onSurface)
            }
        }
    }
}

/**
 * A full-width text button whose label also fills the width, so the text starts at the leading
 * edge rather than centred.
 */
@Composable
internal fun ActionLine(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.fillMaxWidth())
    }
}
