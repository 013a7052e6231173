/*
 * Renders a vehicle search page over in-memory lists of vehicles, customers and repair orders.
 * Each vehicle is joined once into a SearchVehicleRow with its customer and one chosen repair
 * order. A blank query shows up to 12 suggested rows. A query that normalizes to a full plate
 * shape is matched exactly, and any other query is matched by substring. A no-match state adds a
 * register card, and tapping a row goes out through the open-vehicle callback.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belterix.core.vehicle.normalizeBdPlate
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.i18n.LocalBelteRixI18n
import com.belterix.ui.icons.GarageLineIcons
import com.belterix.ui.theme.BelteRixThemeExtras

@Composable
fun VehicleSearchScreen(
    workshopType: WorkshopType,
    vehicles: List<VehicleUi>,
    customers: List<CustomerUi>,
    repairOrders: List<RepairOrderUi>,
    onOpenVehicle: (String, String) -> Unit,
    onOpenRegister: (String) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val i18n = LocalBelteRixI18n.current
    // Recomputed only when the workshop type changes, so the config is not rebuilt on every
    // keystroke.
    val workshopConfig = remember(workshopType) { mobileWorkshopConfig(workshopType) }
    val listState = rememberLazyListState()
    // The MutableState holder is kept as well as the delegated `query`, because the register card
    // receives the holder itself rather than the current string.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val trimmedQuery = remember(query) { query.trim() }
    // Keyed on the raw query, not the trimmed one, so normalizeBdPlate runs on exactly what was
    // typed.
    val normalizedPlateQuery = remember(query) { normalizeBdPlate(query) }
    val hasFullPlateQuery = remember(normalizedPlateQuery) {
        FULL_CANONICAL_PLATE_PATTERN.matches(normalizedPlateQuery)
    }
    // Rebuilt only when one of the three lists changes; typing does not redo the join. Customer
    // lookup is a linear firstOrNull, so a vehicle with a null or unknown customerId gets a null
    // customer.
    val searchRows = remember(vehicles, customers, repairOrders) {
        vehicles.map { vehicle ->
            val customer = vehicle.customerId
                ?.let { customerId -> customers.firstOrNull { customer -> customer.id == customerId } }
            SearchVehicleRow(
                vehicle = vehicle,
                latestRepair = selectVehicleDisplayRepair(repairOrders, vehicle.id),
                customer = customer,
            )
        }
    }
    // Sort keys in order: unfinished repair first, then newest repair createdAt (0 when there is
    // none), then plate with null as "". For example, an unfinished repair at 100 ranks above a
    // DELIVERED one at 500. Only the first 12 rows are kept.
    val defaultRows = remember(searchRows) {
        searchRows
            .sortedWith(
                compareByDescending<SearchVehicleRow> { row ->
                    // Vehicles with a repair that is not yet finished come first.
                    val status = row.latestRepair?.status
                    status != null && status != "DELIVERED" && status != "CLOSED" && status != "CANCELLED"
                }
                    .thenByDescending { it.latestRepair?.createdAt ?: 0L }
                    .thenBy { it.vehicle.plateNumber ?: "" },
            )
            .take(12)
    }
    // Picks one of three modes: blank query → defaultRows, full canonical plate → exact
    // comparison, anything else → fuzzy substring search.
    val matchedRows = remember(searchRows, trimmedQuery, normalizedPlateQuery, hasFullPlateQuery) {
        if (trimmedQuery.isBlank()) {
            defaultRows
        } else if (hasFullPlateQuery) {
            // Both sides go through normalizeBdPlate and are compared ignoring case, so spacing or
            // dash differences in stored plates do not block an exact hit.
            searchRows.filter { row ->
                normalizeBdPlate(row.vehicle.plateNumber ?: "").equals(normalizedPlateQuery, ignoreCase = true)
            }
        } else {
            val searchKey = trimmedQuery.lowercase()
            // Falls back to the trimmed query when normalization yields a blank string, so
            // non-plate text such as a name still produces a compact needle.
            val compactQuery = compactSearchKey(normalizedPlateQuery.ifBlank { trimmedQuery })
            searchRows.filter { row ->
                vehicleMatchesQuery(row, searchKey, compactQuery)
            }
        }
    }
    val isQueryBlank = trimmedQuery.isBlank()
    // A blank query never counts as "no matches", even when the garage has no vehicles.
    val hasNoMatches = !isQueryBlank && matchedRows.isEmpty()

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(16.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SearchHeader(i18n = i18n, colors = colors)
        }
        item {
            SearchQueryField(
                colors = colors,
                query = query,
                onQueryChange = { value -> query = value },
                i18n = i18n,
            )
        }
        item {
            SearchResultsSummary(
                i18n = i18n,
                vehicles = vehicles,
                matchedRows = matchedRows,
                repairOrders = repairOrders,
            )
        }
        item {
            VehicleSearchChipsItem(
                i18n = i18n,
                config = workshopConfig,
                vehicles = vehicles,
                noMatch = hasNoMatches,
            )
        }
        // The register card appears only for a non-blank query with zero results, and it is handed
        // both the normalized plate and whether it is a full plate.
        if (hasNoMatches) {
            item {
                VehicleSearchRegisterCardItem(
                    scheme = colors,
                    i18n = i18n,
                    config = workshopConfig,
                    query = queryState,
                    normalizedQuery = normalizedPlateQuery,
                    hasFullPlateQuery = hasFullPlateQuery,
                    onOpenRegister = onOpenRegister,
                )
            }
        }
        // The suggested header is shown only while the rows below are the default top-12 list.
        if (isQueryBlank) {
            item {
                SuggestedHeader(i18n = i18n, scheme = colors)
            }
        }
        // Keys use vehicle.id, and LazyColumn requires keys to be unique, so matchedRows must not
        // hold two rows with the same vehicle id.
        itemsIndexed(
            matchedRows,
            key = { _, row -> row.vehicle.id },
        ) { index, _ ->
            VehicleSearchItem(
                items = matchedRows,
                index = index,
                scheme = colors,
                i18n = i18n,
                onOpenVehicle = onOpenVehicle,
            )
        }
    }
}

/** Title of the search page with its subtitle. */
@Composable
private fun SearchHeader(
    i18n: BelteRixI18n,
    colors: ColorScheme,
) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            text = i18n.t("search.vehicleTitle"),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = i18n.t("more.searchSubtitle"),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Stateless text field: the query value and every change flow through the caller's state, so a
 * cleared field immediately switches the list back to suggestions.
 */
@Composable
private fun SearchQueryField(
    colors: ColorScheme,
    query: String,
    onQueryChange: (String) -> Unit,
    i18n: BelteRixI18n,
) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(i18n.t("search.queryLabel")) },
        leadingIcon = {
            Icon(
                imageVector = GarageLineIcons.Search,
                contentDescription = null,
                tint = colors.onSurfaceVariant,
            )
        },
        singleLine = true,
    )
}

/**
 * Vehicles and open visits count the whole garage; only the matches tile follows the query.
 */
@Composable
private fun SearchResultsSummary(
    i18n: BelteRixI18n,
    vehicles: List<VehicleUi>,
    matchedRows: List<SearchVehicleRow>,
    repairOrders: List<RepairOrderUi>,
) {
    // Each tile gets weight 1f, so the three tiles split the row width equally.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SearchMetricTile(
            label = i18n.t("search.metricVehicles"),
            value = vehicles.size.toString(),
            modifier = Modifier.weight(1f),
        )
        SearchMetricTile(
            label = i18n.t("search.metricMatches"),
            value = matchedRows.size.toString(),
            modifier = Modifier.weight(1f),
        )
        SearchMetricTile(
            label = i18n.t("search.metricOpenVisits"),
            value = repairOrders.count { it.status.uppercase() in ACTIVE_REPAIR_STATUSES }.toString(),
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Among a vehicle's orders, the maximum is taken by active status (true beats false), then by the
 * value of updatedAtOrCreatedAt, then by createdAt. For example, an active order created at 100
 * wins over a DELIVERED order created at 900. A vehicle with no orders gets null.
 */
private fun selectVehicleDisplayRepair(
    repairOrders: List<RepairOrderUi>,
    vehicleId: String,
): RepairOrderUi? {
    return repairOrders
        .filter { repair -> repair.vehicleId == vehicleId }
        .maxWithOrNull(
            compareBy<RepairOrderUi> { repair -> repair.status.uppercase() in ACTIVE_REPAIR_STATUSES }
                .thenBy { repair -> repair.updatedAtOrCreatedAt() }
                .thenBy { repair -> repair.createdAt },
        )
}

private fun RepairOrderUi.updatedAtOrCreatedAt(): Long = createdAt

@Composable
private fun SearchMetricTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalBelteRixI18n.current
    // The tile tint follows which metric the label names.
    val tileColors = when (label) {
        i18n.t("search.metricVehicles") -> repairStatusColors("DRAFT")
        i18n.t("search.metricMatches") -> repairStatusColors("IN_PROGRESS")
        i18n.t("search.metricOpenVisits") -> repairStatusColors("WAITING_PARTS")
        else -> repairStatusColors("DELIVERED")
    }
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = tileColors.background),
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text(text = label, color = tileColors.foreground)
            Text(
                text = value,
                color = tileColors.foreground,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}

@Composable
internal fun AttentionChip(
    label: String,
    count: Int,
) {
    val colorScheme = MaterialTheme.colorScheme
    val extendedColors = BelteRixThemeExtras.colors
    // Any count above zero uses the low-stock chip colors; zero or a negative count uses the
    // neutral surface variant.
    val (chipBackground, chipForeground) = if (count > 0) {
        extendedColors.lowStockChipBackground to extendedColors.lowStockChipForeground
    } else {
        colorScheme.surfaceVariant to colorScheme.onSurfaceVariant
    }
    Box(
        modifier = Modifier
            .background(chipBackground, RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(
            text = "$label: $count",
            color = chipForeground,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * rawNeedle arrives already trimmed and lowercased. compactNeedle has had everything except a–z
 * and 0–9 removed.
 */
private fun vehicleMatchesQuery(
    row: SearchVehicleRow,
    rawNeedle: String,
    compactNeedle: String,
): Boolean {
    val vehicle = row.vehicle
    // Both the stored plate and its normalized form are searched, so a query can hit either
    // spelling. Null fields become "" so that every value is a plain string.
    val values = listOf(
        vehicle.plateNumber ?: "",
        normalizeBdPlate(vehicle.plateNumber ?: ""),
        vehicle.vin ?: "",
        vehicle.make,
        vehicle.model,
        row.customer?.name ?: "",
        row.customer?.phone ?: "",
    )
    val plainValues = values.map { value -> value.lowercase() }
    // First pass: a plain substring check on the lowercased values, so "toy" finds "Toyota".
    if (plainValues.any { value -> value.contains(rawNeedle) }) return true
    // Without this guard, a query made only of symbols such as "--" would compact to "", and
    // "".contains is true for every value, so every row would match.
    if (compactNeedle.isBlank()) return false

    // Second pass ignores separators: a query "ab 12" compacts to "ab12" and hits a VIN "XAB-12Y",
    // which compacts to "xab12y".
    return plainValues.any { value -> compactSearchKey(value).contains(compactNeedle) }
}

private fun compactSearchKey(value: String): String {
    // Lowercasing happens before the removal, so uppercase letters survive; "Dhk Metro-Ga 12"
    // becomes "dhkmetroga12".
    return value.trim().lowercase().replace(NON_ALPHA_NUMERIC_PATTERN, "")
}

/**
 * Requires three dash-separated uppercase letter groups followed by exactly 2 digits and 4 digits,
 * for example "AB-CD-EF-12-3456". There is no lowercase and no extra whitespace, so it is matched
 * against the normalized query.
 */
private val FULL_CANONICAL_PLATE_PATTERN = Regex("^[A-Z]+-[A-Z]+-[A-Z]+-\\d{2}-\\d{4}$")
private val NON_ALPHA_NUMERIC_PATTERN = Regex("[^a-z0-9]")
/**
 * Compared against uppercased status strings by the summary tile and selectVehicleDisplayRepair.
 */
private val ACTIVE_REPAIR_STATUSES = setOf("DRAFT", "IN_PROGRESS", "WAITING_PARTS", "COMPLETED", "INVOICED")
