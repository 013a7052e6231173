/*
 * Builds the ready-for-billing queue section, with one row per repair order showing its vehicle
 * plate and customer. Each row's primary button creates an invoice and its secondary button opens
 * the vehicle. Vehicles and customers are looked up in maps keyed by id, and invoice results go
 * into the shared message state.
 */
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
    private val actionMessage: MutableState<String>,
    private val onOpenVehicle: (String, String?) -> Unit,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        QueueSection(i18n.t("billing.readyInvoice"), readyRepairs.size, i18n.t("billing.noReadyInvoice")) {
            readyRepairs.forEach { repair ->
                val vehicle = vehicleById[repair.vehicleId]
                // The customer is found through the vehicle, so a missing vehicle or an unknown
                // customer id leaves it null instead of failing.
                val customer = vehicle?.customerId?.let { customerById[it] }
                // Without billing permission the primary button stays visible but disabled, with
                // an open-vehicle label and the permission reason; when enabled, a failure shows
                // the error's message or a localized fallback.
                QueueRow(
                    title = displayPlate(vehicle, i18n),
                    subtitle = displayVehicleCustomer(vehicle, customer, i18n),
                    status = i18n.t("repairs.readyForPickup"),
                    null,
                    primaryLabel = i18n.t(if (canCreateInvoice) "vehicle.generateInvoice" else "search.openVehicle"),
                    primaryEnabled = canCreateInvoice,
                    primaryLockedReason = i18n.t("billing.needBillingPermission"),
                    onPrimary = {
                        runCatching { onCreateInvoice(repair.id) }
                            .onSuccess { actionMessage.value = i18n.t("billing.doneInvoiceCreated") }
                            .onFailure { actionMessage.value = it.message ?: i18n.t("billing.invoiceCreateFailed") }
                    },
                    secondaryLabel = i18n.t("search.openVehicle"),
                    onSecondary = ReadyForBillingOpenVehicle(onOpenVehicle, repair)::invoke,
                )
            }
        }
    }
}
