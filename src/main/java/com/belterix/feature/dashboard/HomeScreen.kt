/*
 * Builds the signed-in home list from data the caller passes in, plus one report summary fetched
 * when the screen appears. HomeScreen derives three remembered values from its inputs: the open
 * repair orders, a lookup of vehicles by id, and up to five search hits. It passes them to the
 * private card and row composables below, which only draw and forward taps. The typed query is the
 * one piece of local UI state. The search, the new-register quick action and the
 * register-from-search row all read it, so typing changes both the results and what a register tap
 * would submit. Nothing here writes data: each tap ends in a caller callback.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belterix.core.security.GarageAction
import com.belterix.core.security.PermissionEngine
import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.feature.repair.friendlyRepairStatus
import com.belterix.feature.repair.repairStatusColors
import com.belterix.ui.i18n.AppLanguage
import com.belterix.ui.i18n.LocalBelteRixI18n
import com.belterix.ui.i18n.localizedPlateNumber
import com.belterix.ui.i18n.localizedVehicleTitle
import com.belterix.ui.icons.GarageLineIcons
import com.belterix.ui.theme.BelteRixThemeExtras
import com.belterix.ui.theme.GarageScreenTokens

/**
 * Signed-in landing page: search over the local vehicles, today's summary, quick actions, the
 * active work list and the safety card. Every navigation goes through the callbacks, which apply
 * the shell's route gating themselves.
 */
@Composable
internal fun HomeScreen(
    role: String?,
    permissions: Set<String>,
    repairOrders: List<RepairOrderUi>,
    invoices: List<InvoiceUi>,
    vehicles: List<VehicleUi>,
    customers: List<CustomerUi>,
    language: AppLanguage,
    onLoadReportSummary: suspend () -> ReportSummaryUi,
    onSetAppLanguage: (AppLanguage) -> Unit,
    onOpenMore: () -> Unit,
    onRegisterPlate: (String) -> Unit,
    onOpenRepairs: () -> Unit,
    onOpenStock: () -> Unit,
    onOpenCustomers: () -> Unit,
    onOpenVehicles: () -> Unit,
    onOpenReports: () -> Unit,
    onOpenVehicleProfile: (String, String) -> Unit,
    onOpenActiveWork: (String, String) -> Unit,
) {
    val i18n = LocalBelteRixI18n.current
    val colorScheme = MaterialTheme.colorScheme
    val colors = BelteRixThemeExtras.colors
    // Held with remember rather than a saveable state, so the text is lost whenever HomeScreen
    // leaves composition; it stays empty when the search field is hidden.
    var query by remember { mutableStateOf("") }
    // Null until the load finishes and also after a failed load; TodaySummaryCard reads null as
    // zero jobs and a zero amount.
    var summary by remember { mutableStateOf<ReportSummaryUi?>(null) }
    // Gates the search field, its result rows and the register-from-search row; the summary, quick
    // actions and active work still show without it.
    val canSearch = PermissionEngine.can(GarageAction.VEHICLE_VIEW, role, permissions)

    // Loaded once per visit; a failed load leaves the summary at zero rather than showing an error.
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs this once when HomeScreen enters composition and
        // cancels it when it leaves; runCatching turns any exception from the loader into null
        // instead of letting it reach the effect's coroutine.
        summary = runCatching { onLoadReportSummary() }.getOrNull()
    }

    // Open means anything not yet handed over, closed or cancelled. Newest first.
    val activeOrders = remember(repairOrders) {
        // Status is upper-cased before the check, so "delivered" or "Closed" also count as
        // finished; e.g. orders with statuses "in_progress", "Delivered" and "OPEN" leave two,
        // newest createdAt first. Recomputed only when repairOrders changes.
        repairOrders
            .filter { it.status.uppercase() !in setOf("DELIVERED", "CLOSED", "CANCELLED") }
            .sortedByDescending { it.createdAt }
    }
    // Used by the active-work rows to find each order's vehicle; if two vehicles share an id the
    // later one wins, and an unknown vehicleId yields null.
    val vehiclesById = remember(vehicles) { vehicles.associateBy { it.id } }
    // A query matches the plate (spaces and dashes ignored), the customer's name or phone, or an
    // invoice number of the vehicle.
    val searchResults = remember(query, vehicles, customers, repairOrders, invoices) {
        // Trimmed and lower-cased once here, so every comparison below is case-insensitive; a
        // blank query yields no results, which hides all result rows.
        val needle = query.trim().lowercase()
        if (needle.isBlank()) {
            emptyList()
        } else {
            // Only the plate test uses this compact form. E.g. the query "dha-12 34" becomes
            // "dha1234" and matches the plate "DHA 12-34", while name, phone and invoice tests
            // still use "dha-12 34" with its spaces and dash.
            val compactNeedle = needle.replace(" ", "").replace("-", "")
            // Built inside the block, so it is rebuilt on each recompute triggered by the query or
            // any of the lists.
            val customersById = customers.associateBy { it.id }
            // Vehicles are checked in list order and take(5) then keeps the first five matches in
            // that order, not the closest ones.
            vehicles.mapNotNull { vehicle ->
                val customer = vehicle.customerId?.let { customersById[it] }
                // Only the most recently updated invoice of the vehicle is searched, so a query
                // for an older invoice number of the same vehicle finds nothing.
                val invoice = invoices.filter { it.vehicleId == vehicle.id }.maxByOrNull { it.updatedAt }
                // A missing plate becomes an empty string and is normalised the same way as the
                // needle, with lower case and no spaces or dashes.
                val plate = vehicle.plateNumber.orEmpty().lowercase().replace(" ", "").replace("-", "")
                val matches = plate.contains(compactNeedle) ||
                    customer?.name?.lowercase()?.contains(needle) == true ||
                    customer?.phone?.contains(needle) == true ||
                    invoice?.invoiceNumber?.lowercase()?.contains(needle) == true
                // A vehicle with no match is dropped by mapNotNull rather than mapped to an empty
                // result.
                if (!matches) return@mapNotNull null
                // latestRepair is the vehicle's newest order by createdAt among all orders, closed
                // ones included; its id is what a result tap passes on.
                HomeSearchResultUi(
                    vehicle = vehicle,
                    latestRepair = repairOrders.filter { it.vehicleId == vehicle.id }.maxByOrNull { it.createdAt },
                    customer = customer,
                    invoice = invoice
                )
            }.take(5)
        }
    }

    // Rebuilt on each recomposition. The new-register tap reads query only when pressed, so it
    // submits the current trimmed text, or an empty string if nothing was typed.
    val primaryActions = listOf(
        PrimaryActionCardUi(
            icon = GarageLineIcons.NewRegister,
            title = i18n.t("home.newRegister"),
            iconTint = Color(0xFF16A35C),
            gradient = listOf(Color(0xFFE8F6EF), Color(0xFFFFFFFF)),
            onTap = { onRegisterPlate(query.trim()) }
        ),
        PrimaryActionCardUi(
            icon = GarageLineIcons.ActiveJobs,
            title = i18n.t("home.activeJobs"),
            iconTint = Color(0xFFB54708),
            gradient = listOf(Color(0xFFFFF4E5), Color(0xFFFFFFFF)),
            onTap = onOpenRepairs
        ),
        PrimaryActionCardUi(
            icon = GarageLineIcons.StockControl,
            title = i18n.t("home.stockControl"),
            iconTint = Color(0xFF1D4ED8),
            gradient = listOf(Color(0xFFE8EFFD), Color(0xFFFFFFFF)),
            onTap = onOpenStock
        ),
    )
    // Their titles become the lazy-list keys further down, so each of the three must translate to
    // a distinct string.
    val secondaryActions = listOf(
        SecondaryActionUi(GarageLineIcons.Customer, i18n.t("home.customer"), Color(0xFF16A35C), Color(0xFFE8F6EF), onOpenCustomers),
        SecondaryActionUi(GarageLineIcons.Vehicles, i18n.t("home.vehicles"), Color(0xFF1D4ED8), Color(0xFFE8EFFD), onOpenVehicles),
        SecondaryActionUi(GarageLineIcons.Report, i18n.t("home.report"), Color(0xFFB54708), Color(0xFFFFF4E5), onOpenReports),
    )

    // One scrolling list holds every section, each added as its own item in the order below;
    // contentPadding applies the same horizontal-padding token on all four sides.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorScheme.background),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(GarageScreenTokens.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(GarageScreenTokens.sectionGap)
    ) {
        item {
            // The title takes the leftover width through weight(1f), which pushes the language
            // toggle and the more button to the end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = i18n.t("home.title"),
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
                    color = colorScheme.onBackground,
                    modifier = Modifier.weight(1f)
                )
                LanguageToggle(language = language, onSelect = onSetAppLanguage)
                IconButton(onClick = onOpenMore) {
                    Icon(GarageLineIcons.More, contentDescription = i18n.t("common.more"), tint = colorScheme.onSurfaceVariant)
                }
            }
        }
        if (canSearch) {
            item {
                // Each keystroke writes query, which changes the remember key of searchResults and
                // reruns the search on the next composition.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(GarageScreenTokens.cardRadius),
                    leadingIcon = { Icon(GarageLineIcons.Search, contentDescription = null, tint = colors.textMuted) },
                    placeholder = { Text(i18n.t("home.searchHint")) }
                )
            }
            // Keyed by vehicle id, so ids must be unique or the lazy list rejects the duplicate
            // key; a vehicle without any order opens its profile with an empty repair id.
            items(searchResults, key = { it.vehicle.id }) { result ->
                HomeSearchResultRow(
                    result = result,
                    language = language,
                    onOpen = { onOpenVehicleProfile(result.vehicle.id, result.latestRepair?.id.orEmpty()) }
                )
            }
            // Shown for any non-blank query whether or not there are results; only the title
            // changes between the two cases.
            if (query.isNotBlank()) {
                // With no match the plate is offered for registration; otherwise as an alternative.
                item {
                    SecondaryActionRow(
                        action = SecondaryActionUi(
                            icon = GarageLineIcons.NewRegister,
                            title = i18n.t(if (searchResults.isEmpty()) "home.searchRegisterVehicle" else "home.searchRegisterAlternative"),
                            iconTint = Color(0xFF16A35C),
                            iconBackground = Color(0xFFE8F6EF),
                            onTap = { onRegisterPlate(query.trim()) }
                        ),
                        subtitle = i18n.t("home.searchRegisterSubtitle")
                    )
                }
            }
        }
        item {
            // Both counts cover everything passed in, not just today: activeCount is all open
            // orders, not only the five rows shown, and invoiceCount is the full invoice list.
            TodaySummaryCard(
                summary = summary,
                activeCount = activeOrders.size,
                invoiceCount = invoices.size
            )
        }
        item {
            Text(
                text = i18n.t("home.quickActions"),
                fontWeight = FontWeight.Bold,
                fontSize = GarageScreenTokens.sectionTitleSize,
                color = colorScheme.onBackground
            )
        }
        item {
            // The three primary cards share the row equally through weight(1f) with 8 dp gaps.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                primaryActions.forEach { action ->
                    PrimaryActionCard(action = action, modifier = Modifier.weight(1f))
                }
            }
        }
        // Keyed by the translated title, so a language change gives new keys for these rows.
        items(secondaryActions, key = { it.title }) { action ->
            SecondaryActionRow(action = action, subtitle = null)
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = i18n.t("home.activeWork"),
                    fontWeight = FontWeight.Bold,
                    fontSize = GarageScreenTokens.sectionTitleSize,
                    color = colorScheme.onBackground,
                    modifier = Modifier.weight(1f)
                )
                // The view-all button uses the same callback as the active-jobs quick action.
                TextButton(onClick = onOpenRepairs) { Text(i18n.t("home.viewAll")) }
            }
        }
        // Shown only when no order is open; it then takes the place of the work rows.
        if (activeOrders.isEmpty()) {
            item {
                Text(text = i18n.t("home.noActiveJobs"), color = colors.textMuted)
            }
        }
        // Only the five newest open orders appear here, keyed by order id; a tap passes the
        // order's vehicleId and id to the caller.
        items(activeOrders.take(5), key = { it.id }) { order ->
            ActiveWorkRow(
                order = order,
                vehicle = vehiclesById[order.vehicleId],
                language = language,
                onOpen = { onOpenActiveWork(order.vehicleId, order.id) }
            )
        }
        // Always the last item, shown regardless of role or data.
        item { SecurityCard() }
    }
}

/**
 * Renders one search hit as a card. Both the card body and its trailing button call the same
 * onOpen, so either opens the vehicle profile.
 */
@Composable
private fun HomeSearchResultRow(
    result: HomeSearchResultUi,
    language: AppLanguage,
    onOpen: () -> Unit
) {
    val i18n = LocalBelteRixI18n.current
    val colors = BelteRixThemeExtras.colors
    val plate = result.vehicle.plateNumber
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(GarageScreenTokens.cardRadius)
    ) {
        Row(
            modifier = Modifier.padding(GarageScreenTokens.cardPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (plate.isNullOrBlank()) i18n.t("home.searchNoPlate") else localizedPlateNumber(plate, language),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = listOfNotNull(
                        localizedVehicleTitle(result.vehicle.make, result.vehicle.model, ""),
                        result.customer?.name,
                        result.invoice?.invoiceNumber?.let { "${i18n.t("home.searchInvoicePrefix")} $it" }
                    ).filter { it.isNotBlank() }.joinToString(" · "),
                    color = colors.textMuted,
                    fontSize = GarageScreenTokens.blockMetaSize,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            TextButton(onClick = onOpen) { Text(i18n.t("home.searchOpen")) }
        }
    }
}

/**
 * Draws the summary card from a possibly null summary plus counts the caller computes; a null
 * summary shows zero closed jobs and a zero amount.
 */
@Composable
private fun TodaySummaryCard(summary: ReportSummaryUi?, activeCount: Int, invoiceCount: Int) {
    val i18n = LocalBelteRixI18n.current
    // Formatting uses Locale.US with "%,.0f", which groups thousands with commas and rounds to a
    // whole number whatever the device language; e.g. 123456.7 becomes "123,457" after the
    // currency sign.
    val amount = "৳" + String.format(java.util.Locale.US, "%,.0f", summary?.totalBilled ?: 0.0)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(GarageScreenTokens.cardRadius),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0F5132))
    ) {
        Row(
            modifier = Modifier.padding(GarageScreenTokens.cardPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Canvas(
                        modifier = Modifier
                            .size(22.dp)
                            .background(Color(0xFF16A35C), RoundedCornerShape(6.dp)),
                        onDraw = SummaryBadgeMarkDraw
                    )
                    Text(
                        text = i18n.t("home.todaySummaryTitle"),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
                Text(
                    text = i18n.t("home.closedJobs", vars = mapOf("jobs" to (summary?.jobsFinished ?: 0).toString())),
                    color = Color.White,
                    fontSize = GarageScreenTokens.heroTitleSize,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    text = i18n.t("home.todayCollections", vars = mapOf("amount" to amount)),
                    color = Color.White.copy(alpha = 0.9f)
                )
                // Two separate translations are joined with " · " here rather than through a
                // single combined string.
                Text(
                    text = i18n.t("home.totalActiveJobs", vars = mapOf("count" to activeCount.toString())) + " · " +
                        i18n.t("home.totalInvoices", vars = mapOf("count" to invoiceCount.toString())),
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = GarageScreenTokens.blockMetaSize
                )
            }
            // Fixed 120 dp width; the column to its left takes the remaining space through
            // weight(1f).
            Canvas(
                modifier = Modifier
                    .size(width = 120.dp, height = GarageScreenTokens.heroImageContainerHeight),
                onDraw = SummaryIllustrationDraw
            )
        }
    }
}

/**
 * Fixed 96 dp tall so the three cards line up; width comes from the caller's modifier. The
 * gradient background is applied before clickable and padding, so the whole card, padding
 * included, takes the tap.
 */
@Composable
private fun PrimaryActionCard(action: PrimaryActionCardUi, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .height(96.dp)
            .background(Brush.verticalGradient(action.gradient), RoundedCornerShape(GarageScreenTokens.cardRadius))
            .clickable(onClick = action.onTap)
            .padding(GarageScreenTokens.cardPadding)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(action.icon, contentDescription = null, tint = action.iconTint, modifier = Modifier.size(26.dp))
            // Titles may wrap to two lines within the fixed card height.
            Text(
                text = action.title,
                fontWeight = FontWeight.Bold,
                fontSize = GarageScreenTokens.blockTitleSize,
                color = Color(0xFF1F2937),
                maxLines = 2
            )
        }
    }
}

/**
 * Used both for the secondary quick actions, with no subtitle, and for the register-from-search
 * row, which passes one; a null subtitle leaves the title alone in the column.
 */
@Composable
private fun SecondaryActionRow(action: SecondaryActionUi, subtitle: String?) {
    val colors = BelteRixThemeExtras.colors
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = action.onTap),
        shape = RoundedCornerShape(GarageScreenTokens.cardRadius)
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = GarageScreenTokens.actionRowHorizontalPadding,
                vertical = GarageScreenTokens.actionRowVerticalPadding
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(GarageScreenTokens.iconContainerSize)
                    .background(action.iconBackground, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(action.icon, contentDescription = null, tint = action.iconTint, modifier = Modifier.size(GarageScreenTokens.actionIconSize))
            }
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(text = action.title, fontWeight = FontWeight.SemiBold, fontSize = GarageScreenTokens.blockTitleSize)
                if (subtitle != null) {
                    Text(text = subtitle, color = colors.textMuted, fontSize = GarageScreenTokens.blockMetaSize)
                }
            }
        }
    }
}

/**
 * Draws one open order; vehicle is null when the order's vehicleId is not among the loaded
 * vehicles, and the plate helper then receives null.
 */
@Composable
private fun ActiveWorkRow(
    order: RepairOrderUi,
    vehicle: VehicleUi?,
    language: AppLanguage,
    onOpen: () -> Unit
) {
    val colors = BelteRixThemeExtras.colors
    // The status colours decide both the label text colour and its pill background; the raw status
    // string goes through friendlyRepairStatus for the label.
    val statusColors = repairStatusColors(order.status)
    val status = DashboardStatusUi(
        label = friendlyRepairStatus(order.status),
        foreground = statusColors.foreground,
        background = statusColors.background,
        progressColor = statusColors.foreground,
    )
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(GarageScreenTokens.cardRadius)
    ) {
        Row(
            modifier = Modifier.padding(GarageScreenTokens.cardPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = localizedPlateNumber(vehicle?.plateNumber, language),
                    fontWeight = FontWeight.Bold,
                    fontSize = GarageScreenTokens.blockTitleSize
                )
                // The complaint is cut to one line with an ellipsis so every row keeps the same
                // height.
                Text(
                    text = order.complaint,
                    color = colors.textMuted,
                    fontSize = GarageScreenTokens.blockMetaSize,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // A corner radius of 999 dp is larger than half the label's height, so the background
            // is drawn as a fully rounded pill.
            Text(
                text = status.label,
                color = status.foreground,
                fontSize = GarageScreenTokens.blockMetaSize,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .background(status.background, RoundedCornerShape(999.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }
    }
}

/**
 * Takes no parameters: same text and illustration for every user and every data state.
 */
@Composable
private fun SecurityCard() {
    val i18n = LocalBelteRixI18n.current
    val colors = BelteRixThemeExtras.colors
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(GarageScreenTokens.cardRadius),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F6EF))
    ) {
        Row(
            modifier = Modifier.padding(GarageScreenTokens.cardPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Canvas(modifier = Modifier.size(72.dp), onDraw = SecurityShieldIllustrationDraw)
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(text = i18n.t("home.securityTitle"), fontWeight = FontWeight.Bold, color = Color(0xFF0F5132))
                Text(text = i18n.t("home.securitySubtitle"), color = colors.textMuted, fontSize = GarageScreenTokens.blockMetaSize)
            }
        }
    }
}
