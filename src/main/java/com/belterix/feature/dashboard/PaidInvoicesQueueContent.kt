/*
 * Builds one queue row per paid invoice after resolving its repair order, vehicle and customer
 * from the maps. The primary action prints the invoice. Depending on canVoidInvoice, the secondary
 * action either voids the invoice or opens the vehicle. Both actions report through the shared
 * actionMessage state.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.ui.i18n.BelteRixI18n

// Rows of paid invoices; invoices whose repair order is unknown are skipped.
@Composable
internal fun PaidInvoicesQueueContent(
    paid: List<InvoiceUi>,
    repairById: Map<String, RepairOrderUi>,
    vehicleById: Map<String, VehicleUi>,
    customerById: Map<String, CustomerUi>,
    i18n: BelteRixI18n,
    canVoidInvoice: Boolean,
    onPrintInvoice: suspend (String) -> Unit,
    actionMessage: MutableState<String>,
    onOpenVehicle: (String, String?) -> Unit,
    onVoidInvoice: suspend (String, Int, String) -> Unit
) {
    paid.forEach { invoice ->
        val repairOrder = repairById[invoice.repairOrderId] ?: return@forEach
        // Vehicle and customer may be null.
        val vehicle = vehicleById[repairOrder.vehicleId]
        // Each callback captures this iteration's invoice and repairOrder. The printQueued message
        // is set only after onPrintInvoice returns normally.
        QueueRow(
            invoice.invoiceNumber ?: i18n.t("display.invoice"),
            displayPlateCustomer(vehicle, vehicle?.customerId?.let(customerById::get), i18n),
            i18n.t("vehicle.paidBadge"),
            i18n.t("billing.paidAmount", vars = mapOf("amount" to money(amount(invoice.paidAmount)))),
            i18n.t("common.print"),
            onPrimary = {
                onPrintInvoice(invoice.id)
                actionMessage.value = i18n.t("billing.printQueued")
            },
            secondaryLabel = i18n.t(if (canVoidInvoice) "billing.void" else "search.openVehicle"),
            onSecondary = {
                // Without void permission the secondary action only opens the vehicle.
                if (canVoidInvoice) {
                    // Passes invoice.version as read when the row was built, plus the translated
                    // "billing.void" text.
                    onVoidInvoice(invoice.id, invoice.version, i18n.t("billing.void"))
                    // Reached only if onVoidInvoice returns without throwing.
                    actionMessage.value = i18n.t("billing.voided")
                } else {
                    onOpenVehicle(repairOrder.vehicleId, repairOrder.id)
                }
            }
        )
    }
}
