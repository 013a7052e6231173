/*
 * Builds a horizontally scrolling row of two attention chips, each showing a count computed on
 * every recomposition from the lists and maps given to the constructor. The first chip counts
 * customers without a phone number. The second counts entries whose most recent vehicle has no
 * repair order recorded. The two counts read different lists, so only the second one follows the
 * current filter.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.ui.i18n.BelteRixI18n

internal class CustomerAttentionChips(
    private val i18n: BelteRixI18n,
    private val directoryEntries: List<CustomerDirectoryEntry>,
    private val filtered: List<CustomerDirectoryEntry>,
    private val vehiclesByCustomer: Map<String, List<VehicleUi>>,
    private val latestRepairByVehicle: Map<String, RepairOrderUi?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // This count uses directoryEntries rather than filtered, so it stays the same while
            // the user narrows the list. A null phone and a blank phone both count.
            val missingPhoneCount =
                directoryEntries.count { entry -> entry.phone().isNullOrBlank() }
            AttentionChip(
                label = i18n.t("customers.missingPhone"),
                count = missingPhoneCount,
            )
            // A vehicle with no entry in latestRepairByVehicle is ranked as 0L. For example, with
            // vehicles A (created at 100) and B (no repair), A is chosen. When no vehicle has a
            // repair, maxByOrNull keeps the first vehicle.
            val waitingOnAdvisorCount =
                filtered.count { entry ->
                    val vehicle =
                        when (entry) {
                            // A customer's vehicle with the most recent repair order
                            is CustomerDirectoryEntry.CustomerRecord ->
                                vehiclesByCustomer[entry.customer.id]
                                    .orEmpty()
                                    .maxByOrNull { vehicle ->
                                        latestRepairByVehicle[vehicle.id]?.createdAt ?: 0L
                                    }
                            is CustomerDirectoryEntry.OrphanVehicle -> entry.vehicle
                        }
                    // The entry is counted when no vehicle was found, for example a customer with
                    // no vehicles. It is also counted when the map has no key for the vehicle or
                    // maps it to null.
                    vehicle?.let { latestRepairByVehicle[it.id] } == null
                }
            AttentionChip(
                label = i18n.t("vehicles.noActiveVisit"),
                count = waitingOnAdvisorCount,
            )
        }
    }
}
