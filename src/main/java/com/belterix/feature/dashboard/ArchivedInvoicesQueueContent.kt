/*
 * Turns each archived invoice into a queue row by resolving invoice to repair order to vehicle to
 * customer through the given maps. It labels each row voided or refunded and wires the primary
 * action to open the repair order's vehicle.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.Composable

import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.ui.i18n.BelteRixI18n

// Rows of voided or refunded invoices; invoices whose repair order is unknown are skipped.
@Composable
internal fun ArchivedInvoicesQueueContent(
    archived: List<InvoiceUi>,
    repairById: Map<String, RepairOrderUi>,
    vehicleById: Map<String, VehicleUi>,
    customerById: Map<String, CustomerUi>,
    i18n: BelteRixI18n,
    onOpenVehicle: (String, String?) -> Unit
) {
    archived.forEach { invoice ->
        val repairOrder = repairById[invoice.repairOrderId] ?: return@forEach
        // A missing vehicle is tolerated: vehicle becomes null, the customer lookup is skipped and
        // displayPlateCustomer gets two nulls.
        val vehicle = vehicleById[repairOrder.vehicleId]
        // Status is compared exactly, so "VOID" yields the voided label while anything else, e.g.
        // "REFUNDED" or "void", yields refunded.
        QueueRow(
            invoice.invoiceNumber ?: i18n.t("display.invoice"),
            displayPlateCustomer(vehicle, vehicle?.customerId?.let(customerById::get), i18n),
            if (invoice.status == "VOID") i18n.t("billing.voided") else i18n.t("billing.refunded"),
            i18n.t("billing.totalAmount", vars = mapOf("amount" to money(amount(invoice.totalAmount)))),
            i18n.t("search.openVehicle"),
            onPrimary = { onOpenVehicle(repairOrder.vehicleId, repairOrder.id) },
            secondaryLabel = null,
            onSecondary = null
        )
    }
}
