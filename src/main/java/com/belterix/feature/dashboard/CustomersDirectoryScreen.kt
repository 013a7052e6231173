/*
 * Renders a searchable customer directory as one lazy list: a header, a search field, a match
 * counter, a metrics card, an empty-state card, attention chips and one row per entry. Entries are
 * all customers followed by the vehicles that have no customer id, and the trimmed, lowercased
 * query filters them through their search text. The vehicles grouped by customer and the newest
 * repair per vehicle are recomputed only when their inputs change, and the metrics, chips and rows
 * all share them. Each row's button takes its colors and text from the newest repair among the
 * entry's vehicles. Each metric tile picks its colors by matching its localized label.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.feature.repair.repairStatusColors
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.i18n.LocalBelteRixI18n
import com.belterix.ui.theme.BelteRixThemeExtras

/**
 * The query is the only state held here; the customer, vehicle and repair lists come from the
 * caller and are only read. The invoices parameter is not read in this function.
 */
@Composable
fun CustomersDirectoryScreen(
    customers: List<CustomerUi>,
    vehicles: List<VehicleUi>,
    repairs: List<RepairOrderUi>,
    invoices: List<InvoiceUi>,
    onOpenVehicle: (String, String) -> Unit,
) {
    // The query is kept with remember, so it starts over as empty whenever this screen leaves and
    // re-enters composition.
    var query by remember { mutableStateOf("") }
    val i18n = LocalBelteRixI18n.current
    val colorScheme = MaterialTheme.colorScheme
    // The filter drops null and blank ids before grouping, so the !! never sees null. For example,
    // vehicles owned by c1, c1 and null give {c1: [first, second]}.
    val vehiclesByCustomer = remember(vehicles) {
        vehicles
            .filter { !it.customerId.isNullOrBlank() }
            .groupBy { it.customerId!! }
    }
    // Vehicles without an owning customer are listed as their own entries.
    val orphanVehicles = remember(vehicles) {
        vehicles.filter { it.customerId.isNullOrBlank() }
    }
    // The key includes vehicles because orphanVehicles changes with them. Customers come first in
    // the list, then the orphan vehicles, each in input order.
    val directoryEntries = remember(customers, vehicles) {
        buildList {
            customers.forEach { add(CustomerDirectoryEntry.CustomerRecord(it)) }
            orphanVehicles.forEach { add(CustomerDirectoryEntry.OrphanVehicle(it)) }
        }
    }
    // The filter runs again whenever the query or the entries change. For example, a query of "
    // Ana " becomes "ana". A query of only spaces shows every entry.
    val filtered = remember(directoryEntries, query) {
        val normalized = query.trim().lowercase()
        if (normalized.isBlank()) {
            directoryEntries
        } else {
            // contains is case-sensitive, so a match depends on searchText producing lowercase
            // text for the lowercased query to hit.
            directoryEntries.filter { entry ->
                entry.searchText().contains(normalized)
            }
        }
    }
    // Only the newest repair per vehicle is kept, and on equal createdAt values maxByOrNull keeps
    // the first one in the list. Vehicles with no repair are absent from the map, so lookups for
    // them return null.
    val latestRepairByVehicle = remember(repairs) {
        repairs.groupBy { it.vehicleId }.mapValues { (_, items) ->
            items.maxByOrNull { it.createdAt }
        }
    }

    // The items appear in this order: header, search field, counter, metrics card, an empty-state
    // card when nothing matches, attention chips, then the filtered entries.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorScheme.background)
            .padding(2.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = i18n.t("customers.directory"),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = i18n.t("customers.help"),
                    color = colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(i18n.t("customers.search")) },
                singleLine = true,
                leadingIcon = { Text(i18n.t("customers.find_name_phone")) },
            )
        }

        // The counter shows matches over the whole directory. For example, 3 of 12 entries reads
        // "(3/12)".
        item {
            Text(
                text = "${i18n.t("customers.list_hint")} (${filtered.size}/${directoryEntries.size})",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // All these metrics are counted over directoryEntries, not filtered, so typing a query
        // only changes the "showing" tile.
        item {
            val phoneCount = directoryEntries.count {
                when (it) {
                    is CustomerDirectoryEntry.CustomerRecord -> !it.customer.phone.isNullOrBlank()
                    is CustomerDirectoryEntry.OrphanVehicle -> !it.phone().isNullOrBlank()
                }
            }
            // Each orphan vehicle counts once. For example, one customer with 2 vehicles plus 1
            // orphan vehicle gives 3.
            val activeFleet = directoryEntries.sumOf { entry ->
                customerEntryVehicles(entry, vehiclesByCustomer).size
            }
            // Only each vehicle's latest repair is looked at. A vehicle whose newest order is
            // "completed", in any case, is not counted even if an older order is still open.
            // Vehicles with no repair add 0.
            val activeRepairs = directoryEntries.sumOf { entry ->
                customerEntryVehicles(entry, vehiclesByCustomer)
                    .mapNotNull { vehicle -> latestRepairByVehicle[vehicle.id] }
                    .count { repair -> repair.status.uppercase() !in setOf("COMPLETED", "DELIVERED") }
            }
            // A repair counts if its status is "quote" in any case. The same repair can also be
            // counted in activeRepairs.
            val quoteCount = directoryEntries.sumOf { entry ->
                customerEntryVehicles(entry, vehiclesByCustomer)
                    .mapNotNull { vehicle -> latestRepairByVehicle[vehicle.id] }
                    .count { repair -> repair.status.uppercase() == "QUOTE" }
            }

            // There are three rows of two tiles, and weight(1f) gives both tiles in a row equal
            // width.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        text = i18n.t("customers.title"),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CustomerMetricTile(
                            label = i18n.t("customers.metrics.total"),
                            value = directoryEntries.size.toString(),
                            modifier = Modifier.weight(1f),
                        )
                        CustomerMetricTile(
                            label = i18n.t("customers.metrics.showing"),
                            value = filtered.size.toString(),
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CustomerMetricTile(
                            label = i18n.t("customers.metrics.with_phone"),
                            value = phoneCount.toString(),
                            modifier = Modifier.weight(1f),
                        )
                        CustomerMetricTile(
                            label = i18n.t("customers.metrics.fleet"),
                            value = activeFleet.toString(),
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CustomerMetricTile(
                            label = i18n.t("customers.metrics.orders"),
                            value = activeRepairs.toString(),
                            modifier = Modifier.weight(1f),
                        )
                        CustomerMetricTile(
                            label = i18n.t("customers.metrics.quotes"),
                            value = quoteCount.toString(),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }

        // This card also shows when the directory itself is empty, because filtered is then empty
        // too.
        if (filtered.isEmpty()) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = i18n.t("customers.empty.title"),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = i18n.t("customers.empty.help"),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }

        // The attention chips count over the directory and over what the query leaves.
        item {
            CustomerAttentionChips(i18n, directoryEntries, filtered, vehiclesByCustomer, latestRepairByVehicle)(this)
        }

        // CustomerEntryKey must give distinct keys across both entry kinds, because LazyColumn
        // throws on duplicate keys.
        items(
            items = filtered,
            key = CustomerEntryKey,
        ) { entry ->
            CustomerEntryRow(
                entry = entry,
                vehiclesByCustomer = vehiclesByCustomer,
                colorScheme = colorScheme,
                latestRepairByVehicle = latestRepairByVehicle,
                i18n = i18n,
                onOpenVehicle = onOpenVehicle,
            )
        }
    }
}

/**
 * A customer's vehicles, or the entry's own vehicle for a vehicle with no customer.
 */
private fun customerEntryVehicles(
    entry: CustomerDirectoryEntry,
    vehiclesByCustomer: Map<String, List<VehicleUi>>,
): List<VehicleUi> = when (entry) {
    is CustomerDirectoryEntry.CustomerRecord -> vehiclesByCustomer[entry.customer.id].orEmpty()
    is CustomerDirectoryEntry.OrphanVehicle -> listOf(entry.vehicle)
}

/**
 * One directory entry: title and subtitle from the entry, and a button with the visit status that
 * opens the vehicle with the most recent repair order.
 */
@Composable
private fun CustomerEntryRow(
    entry: CustomerDirectoryEntry,
    vehiclesByCustomer: Map<String, List<VehicleUi>>,
    colorScheme: ColorScheme,
    latestRepairByVehicle: Map<String, RepairOrderUi?>,
    i18n: BelteRixI18n,
    onOpenVehicle: (String, String) -> Unit,
) {
    // Vehicles without a repair rank as 0L, so any vehicle with a repair order wins.
    val latestVehicle = customerEntryVehicles(entry, vehiclesByCustomer)
        .maxByOrNull { vehicle -> latestRepairByVehicle[vehicle.id]?.createdAt ?: 0L }
    // If no vehicle has a repair, all of them rank 0L and maxByOrNull keeps the first vehicle,
    // with latestRepair left null. For a customer with no vehicles, both values are null.
    val latestRepair = latestVehicle?.let { latestRepairByVehicle[it.id] }
    // When there is no repair, the entry falls back to the DELIVERED colors.
    val statusStyle = repairStatusColors(latestRepair?.status ?: "DELIVERED")
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width the button leaves, so a long title
            // wraps instead of pushing the button out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = entry.displayTitle(latestVehicle, i18n),
                    color = colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The subtitle line is left out entirely when displaySubtitle returns null.
                entry.displaySubtitle(latestVehicle, i18n)?.let { subtitle ->
                    Text(
                        text = subtitle,
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // latestVehicle and latestRepair can both be null here, and the click handler built
            // from them receives them as they are.
            Button(
                onClick = CustomersDirectoryScreenOpenVehicle(latestVehicle, latestRepair, onOpenVehicle),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = statusStyle.background,
                    contentColor = statusStyle.foreground,
                ),
            ) {
                CustomersDirectoryScreenVisitStatusText(latestVehicle, latestRepair, i18n)(this)
            }
        }
    }
}

// Tile colors are chosen by the tile's label.
@Composable
private fun CustomerMetricTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // The total, showing and with-phone labels, in the shown language, get their own colors. Any
    // other label falls through to the DELIVERED colors.
    val i18n = LocalBelteRixI18n.current
    // Labels are compared as translated text, so i18n.t is looked up again for each tile. If two
    // keys translate to the same string, the first matching branch decides the colors. The fleet,
    // orders and quotes tiles all share the DELIVERED colors.
    val colors = when (label) {
        i18n.t("customers.metrics.total") -> repairStatusColors("DRAFT")
        i18n.t("customers.metrics.showing") -> repairStatusColors("INVOICED")
        i18n.t("customers.metrics.with_phone") -> repairStatusColors("COMPLETED")
        else -> repairStatusColors("DELIVERED")
    }
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(
            containerColor = colors.background,
        ),
    ) {
        // The label and the value use the same foreground color, so each tile's text matches its
        // background pair.
        Column(modifier = Modifier.padding(10.dp)) {
            Text(
                text = label,
                color = colors.foreground,
            )
            Text(
                text = value,
                color = colors.foreground,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}
