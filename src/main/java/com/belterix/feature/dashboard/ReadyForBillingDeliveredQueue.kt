/*
 * Emits rows straight into the caller's column for repairs that are ready to hand over, with no
 * section header or count of its own. For each repair with an invoice, a row shows the plate, the
 * vehicle and customer, a paid or partial-paid status based on the balance, and the amount due.
 * When canMarkDelivered is true, the primary action marks the repair delivered and writes a
 * success or failure message into the shared actionMessage. The secondary action opens the
 * vehicle.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun ColumnScope.ReadyForBillingDeliveredQueue(
    readyToDeliverRepairs: List<RepairOrderUi>,
    vehicleById: Map<String, VehicleUi>,
    customerById: Map<String, CustomerUi>,
    invoiceByRepair: Map<String, InvoiceUi>,
    i18n: BelteRixI18n,
    canMarkDelivered: Boolean,
    onMarkDelivered: suspend (String, Int) -> Unit,
    actionMessage: MutableState<String>,
    onOpenVehicle: (String, String?) -> Unit,
) {
    readyToDeliverRepairs.forEach { repair ->
        val vehicle = vehicleById[repair.vehicleId]
        val customer = vehicle?.customerId?.let(customerById::get)
        val invoice = invoiceByRepair[repair.id]
        // Repairs missing from invoiceByRepair are skipped and get no row.
        invoice?.let {
            // Any positive balance, such as 0.01, selects the partial-paid status, while zero or
            // below selects the paid badge.
            val balance = dueAmount(it)
            QueueRow(
                title = displayPlate(vehicle, i18n),
                subtitle = displayVehicleCustomer(vehicle, customer, i18n),
                status = i18n.t(if (balance > 0) "billing.partialPaid" else "vehicle.paidBadge"),
                amountText = i18n.t("billing.dueAmount", vars = mapOf("amount" to money(balance))),
                primaryLabel = i18n.t(if (canMarkDelivered) "vehicle.markDelivered" else "search.openVehicle"),
                primaryEnabled = canMarkDelivered,
                primaryLockedReason = i18n.t("billing.needStatusPermission"),
                onPrimary = {
                    runCatching {
                        // Delivery passes the repair's own id and version, whereas the payment
                        // queue passes the invoice's id and version.
                        onMarkDelivered(repair.id, repair.version)
                    }.onSuccess {
                        actionMessage.value = i18n.t("billing.doneDelivered")
                    }.onFailure { error ->
                        actionMessage.value = error.message ?: i18n.t("billing.deliveryFailed")
                    }
                },
                secondaryLabel = i18n.t("search.openVehicle"),
                onSecondary = ReadyForBillingOpenVehicle(onOpenVehicle, repair)::invoke,
            )
        }
    }
}
