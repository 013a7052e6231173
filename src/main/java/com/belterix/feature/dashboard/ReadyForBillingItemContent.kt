/*
 * Renders one lazy-list entry that wraps the ready-to-deliver repairs in a titled, counted queue
 * section and hands row rendering to ReadyForBillingDeliveredQueue. The caller supplies id-keyed
 * lookup maps and the delivery callback. The shared actionMessage state passes through as the same
 * object, so anything written to it inside is visible to the caller.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.ui.i18n.BelteRixI18n

// List item showing the queue of repairs that are ready to be delivered.
@Composable
internal fun LazyItemScope.ReadyForBillingItemContent(
    i18n: BelteRixI18n,
    readyToDeliverRepairs: List<RepairOrderUi>,
    vehicleById: Map<String, VehicleUi>,
    customerById: Map<String, CustomerUi>,
    invoiceByRepair: Map<String, InvoiceUi>,
    canMarkDelivered: Boolean,
    onMarkDelivered: suspend (String, Int) -> Unit,
    actionMessage: MutableState<String>,
    onOpenVehicle: (String, String?) -> Unit
) {
    // Title and third-argument text are looked up by key through i18n. The count is the list size,
    // so three repairs show 3 and an empty list shows 0.
    QueueSection(i18n.t("billing.readyDeliver"), readyToDeliverRepairs.size, i18n.t("billing.noReadyDeliver")) {
        // Every argument is forwarded unchanged; this function neither reads the maps nor calls
        // onMarkDelivered itself.
        ReadyForBillingDeliveredQueue(
            readyToDeliverRepairs = readyToDeliverRepairs,
            vehicleById = vehicleById,
            customerById = customerById,
            invoiceByRepair = invoiceByRepair,
            i18n = i18n,
            canMarkDelivered = canMarkDelivered,
            onMarkDelivered = onMarkDelivered,
            actionMessage = actionMessage,
            onOpenVehicle = onOpenVehicle
        )
    }
}
