package com.belterix.feature.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.ui.i18n.BelteRixI18n

class ReadyForBillingItem(
    private val i18n: BelteRixI18n,
    private val readyRepairs: List<RepairOrderUi>,
    private val vehicleById: Map<String, VehicleUi>,
    private val customerById: Map<String, CustomerUi>,
    private val canCreateInvoice: Boolean,
    private val onCreateInvoice: suspend (String) -> Unit,
    private val actionMessage: MutableState<String?>,
    private val onOpenVehicle: (String, String?) -> Unit,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        QueueSection(i18n.t("billing.readyInvoice"), readyRepairs.size, i18n.t("billing.noReadyInvoice")) {
            // One row per ready repair. A missing vehicle or customer entry gives null instead of
            // dropping the row.
            readyRepairs.forEach { repair ->
                val vehicle = vehicleById[repair.vehicleId]
                // Customer stays null when the vehicle is unknown or has no customerId.
                val customer = vehicle?.customerId?.let { customerById[it] }
                // Without invoice permission the row is disabled and its action reads as
                // open-vehicle. Invoice failures show the exception text in actionMessage, or a
                // fallback when it has none.
                QueueRow(
                    title = vehicle.displayPlate(i18n),
                    subtitle = vehicle.displayVehicleCustomer(customer, i18n),
                    value = i18n.t("repairs.readyForPickup"),
                    null,
                    action = i18n.t(if (canCreateInvoice) "vehicle.generateInvoice" else "search.openVehicle"),
                    enabled = canCreateInvoice,
                    disabledMessage = i18n.t("billing.needBillingPermission"),
                    onClick = {
                        runCatching { onCreateInvoice(repair.id) }
                            .onSuccess { actionMessage.value = i18n.t("billing.doneInvoiceCreated") }
                            .onFailure { actionMessage.value = it.message ?: i18n.t("billing.invoiceCreateFailed") }
                    },
                    secondaryAction = i18n.t("search.openVehicle"),
                    onSecondaryClick = { onOpenVehicle(repair.vehicleId, repair.id) },
                )
            }
        }
    }
}
