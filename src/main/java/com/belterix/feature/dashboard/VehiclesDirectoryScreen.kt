/*
 * Shows a searchable directory of vehicles with counts, each row tinted by its latest repair's
 * status. VehiclesDirectoryScreen keeps the query text as local state and builds a customer lookup
 * and a newest-repair-per-vehicle map. It filters the vehicles and passes both the full and the
 * filtered lists to the summary tiles and the summary row. Each vehicle row's button calls
 * onOpenVehicle through openVehicleAction. Tile colors are picked by comparing the tile's label
 * with translated strings, and AttentionChip is a separate chip whose colors depend only on its
 * count.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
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
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.feature.repair.repairStatusColors
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.i18n.LocalBelteRixI18n
import com.belterix.ui.i18n.localizedPlateNumber
import com.belterix.ui.theme.BelteRixThemeExtras

@Composable
fun VehiclesDirectoryScreen(
    vehicles: List<VehicleUi>,
    customers: List<CustomerUi>,
    repairs: List<RepairOrderUi>,
    onOpenVehicle: (String, String) -> Unit
) {
    val i18n = LocalBelteRixI18n.current
    val colors = MaterialTheme.colorScheme
    // The query survives recomposition through remember, and the search field writes it back
    // through onQueryChange; because it is a key of the filter below, each edit re-runs the
    // filter.
    var query by remember { mutableStateOf("") }

    // associateBy keeps the last customer when ids repeat; the map is rebuilt only when the
    // customers list changes by equality.
    val customersById = remember(customers) { customers.associateBy { it.id } }
    // Each group is non-empty, so maxByOrNull never yields null here, and on equal createdAt
    // values the first repair in list order wins; vehicles with no repairs have no entry, so
    // lookups for them return null.
    val latestRepairByVehicle = remember(repairs) {
        repairs.groupBy { it.vehicleId }
            .mapValues { entry -> entry.value.maxByOrNull { it.createdAt } }
    }
    // Matches the query against plate, make, model and the owner's name and phone.
    val filteredVehicles = remember(vehicles, query, customersById) {
        // Fields are joined with spaces before matching, so a query can span fields: make "Toyota"
        // and model "Corolla" give "… toyota corolla …", which matches "  Toyota Corolla ". A null
        // plate or a vehicle without an owner contributes empty strings.
        val normalizedQuery = query.trim().lowercase()
        if (normalizedQuery.isBlank()) {
            // A blank query returns the original list itself, so the "Showing" tile then equals
            // the total.
            vehicles
        } else {
            vehicles.filter { vehicle ->
                val customer = vehicle.customerId?.let(customersById::get)
                listOf(
                    vehicle.plateNumber.orEmpty(),
                    vehicle.make,
                    vehicle.model,
                    customer?.name.orEmpty(),
                    customer?.phone.orEmpty()
                ).joinToString(" ").lowercase().contains(normalizedQuery)
            }
        }
    }

    // Items appear in a fixed order: header, search field, metric tiles, summary row, an optional
    // empty message, then one row per visible vehicle.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(2.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            VehiclesHeader(i18n = i18n, colors = colors)
        }
        item {
            VehiclesSearchField(
                query = query,
                onQueryChange = { query = it },
                i18n = i18n
            )
        }
        item {
            VehiclesSummary(
                i18n = i18n,
                allVehicles = vehicles,
                visibleVehicles = filteredVehicles
            )
        }
        item {
            VehiclesDirectoryScreenSummaryRow(
                i18n = i18n,
                vehicles = vehicles,
                filtered = filteredVehicles,
                latestRepairByVehicle = latestRepairByVehicle
            )
        }
        // This covers both an empty vehicles list and a query that matches nothing.
        if (filteredVehicles.isEmpty()) {
            item {
                VehiclesDirectoryScreenEmptyText(i18n = i18n, scheme = colors)
            }
        }
        // LazyColumn requires unique keys, so two vehicles with the same id in the filtered list
        // make it throw.
        items(filteredVehicles, key = { it.id }) { vehicle ->
            VehicleRow(
                vehicle = vehicle,
                latestRepair = latestRepairByVehicle[vehicle.id],
                i18n = i18n,
                colors = colors,
                onOpenVehicle = onOpenVehicle
            )
        }
    }
}

/** Title and subtitle of the directory. */
@Composable
private fun VehiclesHeader(
    i18n: BelteRixI18n,
    colors: ColorScheme
) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            text = i18n.t("more.vehiclesTitle"),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = i18n.t("more.vehiclesSubtitle"),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun VehiclesSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    i18n: BelteRixI18n
) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(i18n.t("common.search")) },
        singleLine = true
    )
}

/**
 * Total and with-plate counts cover every vehicle; only the "Showing" tile follows the query.
 */
@Composable
private fun VehiclesSummary(
    i18n: BelteRixI18n,
    allVehicles: List<VehicleUi>,
    visibleVehicles: List<VehicleUi>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        VehiclesMetricTile(
            label = i18n.t("vehicles.total"),
            value = allVehicles.size.toString(),
            modifier = Modifier.weight(1f)
        )
        VehiclesMetricTile(
            label = i18n.t("vehicles.withPlate"),
            value = allVehicles.count { !it.plateNumber.isNullOrBlank() }.toString(),
            modifier = Modifier.weight(1f)
        )
        VehiclesMetricTile(
            label = i18n.t("vehicles.showing"),
            value = visibleVehicles.size.toString(),
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * One vehicle: plate and make/model on the left, and a button with the latest repair's status that
 * opens the vehicle.
 */
@Composable
private fun VehicleRow(
    vehicle: VehicleUi,
    latestRepair: RepairOrderUi?,
    i18n: BelteRixI18n,
    colors: ColorScheme,
    onOpenVehicle: (String, String) -> Unit
) {
    // Vehicles without a repair use the delivered colors.
    val statusStyle = repairStatusColors(latestRepair?.status ?: "DELIVERED")
    // The status colors tint only the button, while the card itself always uses the surface color.
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.surface)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = localizedPlateNumber(vehicle.plateNumber, i18n.currentLanguage).ifBlank { i18n.t("display.plateNotSet") },
                    color = colors.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = listOf(vehicle.make, vehicle.model).filter { it.isNotBlank() }.joinToString(" "),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Button(
                onClick = openVehicleAction(onOpenVehicle, vehicle, latestRepair),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = statusStyle.background,
                    contentColor = statusStyle.foreground
                )
            ) {
                OpenVehicleLabel(latestRepair, i18n)
            }
        }
    }
}

@Composable
private fun VehiclesMetricTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    // Colors depend on which translated metric label the tile shows, and any other label gets
    // the DELIVERED colors.
    val i18n = LocalBelteRixI18n.current
    // Branches are checked in order against the current translations, so the label must come from
    // the same i18n. For example, a label made with i18n.t("vehicles.showing") gets INVOICED
    // colors, and if two keys translate to the same text, the earlier branch wins.
    val colors = when (label) {
        i18n.t("vehicles.total") -> repairStatusColors("DRAFT")
        i18n.t("vehicles.withPlate") -> repairStatusColors("COMPLETED")
        i18n.t("vehicles.showing") -> repairStatusColors("INVOICED")
        else -> repairStatusColors("DELIVERED")
    }
    // The fully qualified Card and Column are the same classes as the imported ones.
    androidx.compose.material3.Card(
        modifier = modifier,
        colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = colors.background)
    ) {
        androidx.compose.foundation.layout.Column(Modifier.padding(10.dp)) {
            Text(text = label, color = colors.foreground)
            Text(text = value, color = colors.foreground, style = MaterialTheme.typography.titleLarge)
        }
    }
}

@Composable
internal fun AttentionChip(
    label: String,
    count: Int
) {
    val colors = MaterialTheme.colorScheme
    val belteRixColors = BelteRixThemeExtras.colors
    // Only a positive count uses the low-stock chip colors, while zero or a negative count falls
    // back to the neutral surface variant colors.
    val background = if (count > 0) {
        belteRixColors.lowStockChipBackground
    } else {
        colors.surfaceVariant
    }
    val foreground = if (count > 0) {
        belteRixColors.lowStockChipForeground
    } else {
        colors.onSurfaceVariant
    }
    Box(
        modifier = Modifier
            .background(background, RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(
            text = "$label: $count",
            color = foreground,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
