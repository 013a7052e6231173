/*
 * Builds a scrollable repair job board from the vehicles, customers and repair orders the caller
 * passes in. RepairsScreen drops finished orders and sorts the rest newest first. It then narrows
 * them by a free-text search and a category choice, both held as remembered state local to the
 * screen. Status counts feed a strip of four pipeline segments, and each remaining order becomes a
 * card whose status label, colours, progress fraction and elapsed time come from the private
 * helpers at the end. The complaint summary from boardComplaint is shared by the search, the
 * category match and the card, so all three work on the same text.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.i18n.LocalBelteRixI18n
import com.belterix.ui.i18n.localizedPlateNumber
import com.belterix.ui.icons.GarageLineIcons
import kotlin.math.max

/**
 * The search text and the chosen category live only in this call's remembered state, so both reset
 * when the screen leaves composition. Orders are joined to vehicles, and through them to
 * customers, by id during filtering. An order whose vehicleId matches no vehicle still passes a
 * blank search.
 */
@Composable
fun RepairsScreen(
    userPermissions: Set<String>,
    vehicles: List<VehicleUi>,
    customers: List<CustomerUi>,
    repairOrders: List<RepairOrderUi>,
    onOpenVehicleProfile: (vehicleId: String, customerId: String) -> Unit,
) {
    val i18n = LocalBelteRixI18n.current
    val colors = MaterialTheme.colorScheme
    var search by remember { mutableStateOf("") }
    // Kept as a MutableState object rather than a delegated var so the state holder itself can be
    // handed to RepairFilterRow below.
    val selectedCategory = remember { mutableStateOf(RepairBoardCategory.ALL) }

    // Recomputed only when the repairOrders key changes. Statuses are compared after uppercase, so
    // "closed" and "Closed" are dropped as well. Ties in createdAt keep their input order because
    // the sort is stable.
    val activeOrders = remember(repairOrders) {
        repairOrders.filter { order ->
            order.status.uppercase() !in setOf("DELIVERED", "CLOSED", "CANCELLED")
        }.sortedByDescending { it.createdAt }
    }

    // Reading selectedCategory.value in the key list makes a category change re-filter, not just a
    // change of the search text.
    val filteredOrders = remember(activeOrders, vehicles, customers, search, selectedCategory.value) {
        // For example, "  Honda " becomes "honda", so stray spaces and letter case in the field
        // never block a match.
        val query = search.trim().lowercase()
        activeOrders.filter { order ->
            val vehicle = vehicles.find { it.id == order.vehicleId }
            // A customer is reached only through the vehicle's customerId; with no vehicle, the
            // phone and name parts stay empty.
            val customer = vehicle?.customerId?.let { id -> customers.find { it.id == id } }
            // The fields are joined with single spaces and lowercased, and the query is tested as
            // one substring, so it can span field boundaries. For example, plate "KA01" with make
            // Honda gives "ka01 honda ...", which matches the query "01 honda".
            val haystack = buildString {
                append(vehicle?.plateNumber.orEmpty())
                append(' ')
                append(vehicleDisplayName(vehicle))
                append(' ')
                append(customer?.phone.orEmpty())
                append(' ')
                append(customer?.name.orEmpty())
                append(' ')
                append(boardComplaint(order))
            }.lowercase()
            // A blank query matches every active order, leaving only the category to narrow the
            // list.
            val matchesSearch = query.isBlank() || haystack.contains(query)
            matchesSearch && matchesRepairCategory(order, selectedCategory.value)
        }
    }

    // Keyed on the language as well as i18n so the segment labels are looked up again after a
    // language switch.
    val pipeline = remember(activeOrders, i18n, i18n.currentLanguage) {
        listOf(
            PipelineSegmentUi(
                label = i18n.t("repairs.checkedIn"),
                count = activeOrders.count { it.status.uppercase() == "DRAFT" },
                background = Color(0xFFDCEBFF),
                foreground = Color(0xFF355D9A),
                icon = GarageLineIcons.Vehicles,
            ),
            PipelineSegmentUi(
                label = i18n.t("repairs.inRepairCount"),
                count = activeOrders.count { it.status.uppercase() in setOf("IN_PROGRESS", "WAITING_PARTS") },
                background = Color(0xFFFFE2B7),
                foreground = Color(0xFF8C5410),
                icon = GarageLineIcons.Labor,
            ),
            PipelineSegmentUi(
                label = i18n.t("repairs.readyCount"),
                count = activeOrders.count { it.status.uppercase() == "COMPLETED" },
                background = Color(0xFFD6F3D4),
                foreground = Color(0xFF27773C),
                icon = GarageLineIcons.Check,
            ),
            PipelineSegmentUi(
                label = i18n.t("repairs.invoiced"),
                count = activeOrders.count { it.status.uppercase() == "INVOICED" },
                background = Color(0xFFD4F0EC),
                foreground = Color(0xFF1D766C),
                icon = GarageLineIcons.Invoice,
            ),
        )
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            RepairsHeader(
                i18n = i18n,
                colors = colors,
            )
        }
        item { PipelineRow(pipeline = pipeline) }
        item {
            RepairsSearchBar(
                i18n = i18n,
                search = search,
                onQueryChange = { search = it },
            )
        }
        item {
            // RepairFilterRow is built and invoked during composition with the same state holder
            // whose value is a key of filteredOrders, so any write to it re-runs the filter.
            with(RepairFilterRow(i18n, selectedCategory)) { invoke() }
        }
        // The empty card also appears when there are no active orders at all, not only when the
        // search or category excludes every order.
        if (filteredOrders.isEmpty()) {
            item {
                with(EmptyJobsCard(i18n, colors)) { invoke() }
            }
        } else {
            // Keying by order.id keeps each card's identity stable as the filter changes.
            // LazyColumn requires unique keys, so two orders sharing an id would throw. The item
            // lambda ignores the order and passes only the index, which lines up because
            // RepairBoardItem receives this same filteredOrders list.
            itemsIndexed(filteredOrders, key = { _, order -> order.id }) { index, _ ->
                with(RepairBoardItem(filteredOrders, vehicles, onOpenVehicleProfile, 0)) { invoke(index) }
            }
        }
    }
}

/** Board title with the pipeline caption under it. */
@Composable
private fun RepairsHeader(
    i18n: BelteRixI18n,
    colors: ColorScheme,
) {
    Column(
        modifier = Modifier.padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = i18n.t("repairs.jobBoard"),
            color = colors.onBackground,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = i18n.t("repairs.pipelineOverview"),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The pipeline segments side by side, each taking an equal share of the width. */
@Composable
private fun PipelineRow(pipeline: List<PipelineSegmentUi>) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // The index decides which segment gets the rounded start and which gets the rounded end in
        // PipelineSegment.
        pipeline.forEachIndexed { index, segment ->
            PipelineSegment(
                segment = segment,
                modifier = Modifier.weight(1f),
                isFirst = index == 0,
                isLast = index == pipeline.lastIndex,
            )
        }
    }
}

@Composable
private fun RepairsSearchBar(
    i18n: BelteRixI18n,
    search: String,
    onQueryChange: (String) -> Unit,
) {
    // The raw text is forwarded unchanged; trimming and lowercasing happen only in filteredOrders,
    // so the field shows exactly what was typed.
    OutlinedTextField(
        value = search,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(i18n.t("repairs.searchShort")) },
        leadingIcon = {
            Icon(
                imageVector = GarageLineIcons.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
    )
}

@Composable
internal fun PipelineSegment(
    segment: PipelineSegmentUi,
    modifier: Modifier = Modifier,
    isFirst: Boolean,
    isLast: Boolean,
) {
    // isFirst is checked before isLast, so a lone segment with both flags true gets only its start
    // corners rounded. Middle segments are square so neighbouring segments join into one strip.
    // topStart and topEnd follow layout direction, so the rounded ends swap sides in right-to-left
    // layouts.
    val shape = when {
        isFirst -> RoundedCornerShape(topStart = 16.dp, bottomStart = 16.dp)
        isLast -> RoundedCornerShape(topEnd = 16.dp, bottomEnd = 16.dp)
        else -> RoundedCornerShape(0.dp)
    }
    Row(
        modifier = modifier
            .clip(shape)
            .background(segment.background)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = segment.icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = segment.foreground,
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A colon is appended to the label, and a long label is cut to one line.
            Text(
                text = "${segment.label}:",
                color = segment.foreground,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Text(
                text = segment.count.toString(),
                color = segment.foreground,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
internal fun RepairBoardChip(
    label: String,
    selected: Boolean,
    icon: ImageVector?,
    onClick: () -> Unit,
) {
    // Selection changes only the colours and elevation; the chip's size and padding stay the same.
    val background = if (selected) Color(0xFFD9B64E) else Color(0xFFF3F5F9)
    val foreground = if (selected) Color(0xFF3D2B00) else Color(0xFF344054)
    // The 999.dp radius is larger than half of any chip's height here, so the corners clamp to
    // full semicircles and form a pill.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(999.dp),
        color = background,
        tonalElevation = if (selected) 1.dp else 0.dp,
        shadowElevation = if (selected) 1.dp else 0.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null icon gives a text-only chip with no leading gap.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = foreground,
                )
            }
            Text(
                text = label,
                color = foreground,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
internal fun RepairBoardCard(
    order: RepairOrderUi,
    vehicle: VehicleUi?,
    onOpen: () -> Unit,
) {
    val i18n = LocalBelteRixI18n.current
    val statusColors = repairStatusColors(order.status)
    val progress = repairBoardProgress(order.status)
    // repairBoardProgress always returns a total of 5, so this never divides by zero. For example,
    // WAITING_PARTS gives 2 / 5 = 0.4.
    val progressRatio = progress.first.toFloat() / progress.second.toFloat()
    val complaint = boardComplaint(order)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = i18n.t("repairs.licensePlate"),
                        color = Color(0xFF475467),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = localizedPlateNumber(vehicle?.plateNumber, i18n.currentLanguage).ifBlank { i18n.t("search.plateNotSet") },
                        color = Color(0xFF101828),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(10.dp))
                StatusPill(
                    text = when (order.status.uppercase()) {
                        "IN_PROGRESS" -> i18n.t("repairs.inRepair")
                        "WAITING_PARTS" -> i18n.t("repairs.waitingParts")
                        "DRAFT", "CREATED" -> i18n.t("repairs.checkedIn")
                        "COMPLETED" -> i18n.t("repairs.readyForPickup")
                        "INVOICED" -> i18n.t("repairs.invoiced")
                        else -> order.status
                    },
                    background = statusColors.background,
                    foreground = statusColors.foreground,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    Text(
                        text = i18n.t("repairs.vehicleModel"),
                        color = Color(0xFF667085),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = vehicleDisplayName(vehicle),
                        color = Color(0xFF101828),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ProgressBar(progress = progressRatio, color = statusColors.foreground)
                    // Done and total come from the same pair as the bar, for example "2" and "5"
                    // for WAITING_PARTS.
                    Text(
                        text = i18n.t("home.tasksDone", vars = mapOf(
                            "done" to progress.first.toString(),
                            "total" to progress.second.toString(),
                        )),
                        color = Color(0xFF475467),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0xFFD7DCE5)),
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        text = i18n.t("repairs.primaryComplaint"),
                        color = Color(0xFF101828),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = complaint,
                        color = Color(0xFF101828),
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The estimate pill appears only when the order carries a non-blank estimate
                    // number.
                    if (!order.sourceEstimateNumber.isNullOrBlank()) {
                        StatusPill(
                            text = "Created from Estimate ${order.sourceEstimateNumber}",
                            background = Color(0xFFEFF8F3),
                            foreground = Color(0xFF0E8F50),
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = GarageLineIcons.History,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = Color(0xFF344054),
                    )
                    // The label is computed from the clock during composition, and nothing here
                    // schedules a refresh, so it updates only when the card recomposes.
                    Text(
                        text = repairElapsedLabel(order.createdAt),
                        color = Color(0xFF344054),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}

@Composable
private fun StatusPill(
    text: String,
    background: Color,
    foreground: Color,
) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = background,
        shadowElevation = 1.dp,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            color = foreground,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun ProgressBar(
    progress: Float,
    color: Color,
) {
    // A fixed 94dp grey track; the coloured fill inside it is sized as a fraction of this width.
    Box(
        modifier = Modifier
            .width(94.dp)
            .height(6.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFD7DCE5)),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(6.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(color),
        )
    }
}

/**
 * Blank parts are dropped before joining. For example, make " Toyota " with a blank model gives
 * "Toyota", and both parts blank give "-".
 */
private fun vehicleDisplayName(vehicle: VehicleUi?): String {
    if (vehicle == null) return "-"
    val name = listOf(vehicle.make.trim(), vehicle.model.trim()).filter { it.isNotBlank() }.joinToString(" ")
    return name.ifBlank { "-" }
}

private fun boardComplaint(order: RepairOrderUi): String {
    // Each parsed issue is trimmed and blank ones are dropped, so an issues list holding only
    // blank entries falls through to the plain complaint.
    val issues = parseDiagnosisIssuesJson(order.diagnosisIssuesJson)
        .map { it.issue.trim() }
        .filter { it.isNotBlank() }
    // For example, issues "Brake noise" and "Oil leak" become "Brake noise & Oil leak".
    if (issues.isNotEmpty()) return issues.joinToString(" & ")
    return order.complaint.trim().ifBlank { "General check" }
}

/**
 * Tests whether any keyword is a substring of the lowercased complaint summary. The ALL case is
 * repeated inside the when because the when over the enum must be exhaustive. For example, "Front
 * bumper dent" matches BODY. An order can match several categories: "gas regulator service"
 * matches both ENGINE and GAS_CNG. The fallback "General check" contains "check", so orders with
 * no complaint appear under ENGINE.
 */
private fun matchesRepairCategory(order: RepairOrderUi, category: RepairBoardCategory): Boolean {
    if (category == RepairBoardCategory.ALL) return true
    val complaint = boardComplaint(order).lowercase()
    return when (category) {
        RepairBoardCategory.ALL -> true
        RepairBoardCategory.ENGINE -> listOf("engine", "brake", "battery", "ac", "check", "oil", "service").any(complaint::contains)
        RepairBoardCategory.BODY -> listOf("body", "dent", "paint", "glass", "bumper", "scratch").any(complaint::contains)
        RepairBoardCategory.GAS_CNG -> listOf("gas", "cng", "lpg", "vaporizer", "regulator").any(complaint::contains)
    }
}

/**
 * Returns steps done out of a total of 5. WAITING_PARTS ranks below IN_PROGRESS (2 against 3), and
 * an unknown status shows 1 of 5. DELIVERED and CLOSED map to 5 of 5, though the board drops them
 * before any card is drawn.
 */
private fun repairBoardProgress(status: String): Pair<Int, Int> = when (status.uppercase()) {
    "DRAFT" -> 1 to 5
    "IN_PROGRESS" -> 3 to 5
    "WAITING_PARTS" -> 2 to 5
    "COMPLETED" -> 4 to 5
    "INVOICED", "DELIVERED", "CLOSED" -> 5 to 5
    else -> 1 to 5
}

private fun repairElapsedLabel(createdAt: Long): String {
    // A createdAt in the future is clamped to zero and shows "0m ago" instead of a negative value.
    val diff = max(System.currentTimeMillis() - createdAt, 0L)
    // Integer division drops any partial minute, so 119 seconds count as 1 minute.
    val totalMinutes = (diff / 60_000L).toInt()
    return when {
        totalMinutes < 60 -> "${totalMinutes}m ago"
        // Each unit is truncated: 90 minutes gives "1h ago", and 1500 minutes gives 1500 / 1440 =
        // "1d ago".
        totalMinutes < 24 * 60 -> "${totalMinutes / 60}h ago"
        else -> "${totalMinutes / 1440}d ago"
    }
}
