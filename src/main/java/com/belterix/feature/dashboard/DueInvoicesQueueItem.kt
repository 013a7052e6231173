/*
 * Renders a dashboard queue section with one row per invoice in dueQueue, offering a payment
 * action and a void-or-print action. invoke walks dueQueue in order and looks up each invoice's
 * repair order, vehicle and customer in the three maps to build the row's title, status and detail
 * text. Row actions run the suspend callbacks passed in and write their outcome to the shared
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

internal class DueInvoicesQueueItem(
    private val i18n: BelteRixI18n,
    private val dueQueue: List<InvoiceUi>,
    private val repairById: Map<String, RepairOrderUi>,
    private val vehicleById: Map<String, VehicleUi>,
    private val customerById: Map<String, CustomerUi>,
    private val canCollectPayment: Boolean,
    private val canVoidInvoice: Boolean,
    private val onCollectPayment: suspend (
        invoiceId: String,
        amount: Double,
        invoiceVersion: Int?,
        paymentMethod: String?
    ) -> Unit,
    private val actionMessage: MutableState<String>,
    private val onVoidInvoice: suspend (String, Int, String) -> Unit,
    private val onPrintInvoice: suspend (String) -> Unit
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        QueueSection(i18n.t("billing.duePartial"), dueQueue.size, i18n.t("billing.noDueInvoices")) {
            dueQueue.forEach { invoice ->
                val repair = repairById[invoice.repairOrderId] ?: return@forEach
                val vehicle = vehicleById[repair.vehicleId]
                val customer = vehicle?.customerId?.let { customerById[it] }
                // The same dueAmount is shown in the detail text and sent by the collect action,
                // which passes the full amount, the invoice's version and the payment method
                // "CASH".
                val dueAmount = dueAmount(invoice)
                val overdueDays = overdueDays(invoice)
                // The status is checked in order: overdue first, so a PARTIAL invoice three days
                // late shows the overdue label. Otherwise status PARTIAL shows partial, and
                // anything else shows unpaid.
                QueueRow(
                    invoice.invoiceNumber ?: i18n.t("display.invoice"),
                    displayPlateCustomer(vehicle, customer, i18n),
                    if (overdueDays > 0) i18n.t("billing.overdue") else if (invoice.status == "PARTIAL") i18n.t("duePayment.partial") else i18n.t("duePayment.unpaid"),
                    buildString {
                        append(i18n.t("billing.dueAmount", vars = mapOf("amount" to money(dueAmount))))
                        if (overdueDays > 0) append(" · ${i18n.t("billing.overdueDays", vars = mapOf("days" to overdueDays.toString()))}")
                    },
                    primaryLabel = i18n.t(if (canCollectPayment) "vehicle.collectPayment" else "search.openVehicle"),
                    primaryEnabled = canCollectPayment,
                    primaryLockedReason = i18n.t("billing.needPaymentPermission"),
                    onPrimary = {
                        runCatching { onCollectPayment(invoice.id, dueAmount, invoice.version, "CASH") }
                            .onSuccess { actionMessage.value = i18n.t("billing.doneCollected") }
                            .onFailure { actionMessage.value = it.message ?: i18n.t("billing.collectFailed") }
                    },
                    secondaryLabel = i18n.t(if (canVoidInvoice) "billing.void" else "common.print"),
                    secondaryEnabled = true,
                    secondaryLockedReason = null,
                    // Without void permission the secondary action prints the invoice instead.
                    onSecondary = { voidOrPrintInvoice(canVoidInvoice, this, onVoidInvoice, invoice, i18n, actionMessage, onPrintInvoice) }
                )
            }
        }
    }
}
