/*
 * Renders the awaiting-payment billing queue: a section headed with the number of repairs passed
 * in, holding one row for each repair that has an invoice. Each row finds the vehicle by the
 * repair's vehicleId and the customer through that vehicle's customerId, then shows the invoice's
 * balance and overdue state. When canCreatePayment is true, the primary action collects the
 * balance and reports the outcome through the shared actionMessage state. The secondary action
 * opens the repair's vehicle.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.ui.i18n.BelteRixI18n

@Composable
internal fun ReadyForBillingAwaitingItem(
    awaitingPaymentRepairs: List<RepairOrderUi>,
    vehicleById: Map<String, VehicleUi>,
    customerById: Map<String, CustomerUi>,
    invoiceByRepair: Map<String, InvoiceUi>,
    i18n: BelteRixI18n,
    canCreatePayment: Boolean,
    onCollectPayment: suspend (String, Double, Int, String) -> Unit,
    actionMessage: MutableState<String>,
    onOpenVehicle: (String, String?) -> Unit,
) {
    QueueSection(
        title = i18n.t("billing.awaitingPayment"),
        count = awaitingPaymentRepairs.size,
        emptyText = i18n.t("billing.noAwaitingPayment"),
    ) {
        awaitingPaymentRepairs.forEach { repair ->
            val vehicle = vehicleById[repair.vehicleId]
            // A missing vehicle or a null customerId gives a null customer, which is passed to
            // displayVehicleCustomer unchanged.
            val customer = vehicle?.customerId?.let(customerById::get)
            val invoice = invoiceByRepair[repair.id]
            // Repairs with no entry in invoiceByRepair get no row, yet they still count in the
            // section header, because count uses the full list size.
            invoice?.let {
                val balance = dueAmount(it)
                val overdueDays = overdueDays(it)
                QueueRow(
                    title = it.invoiceNumber ?: i18n.t("billing.invoicePending"),
                    subtitle = displayVehicleCustomer(vehicle, customer, i18n),
                    status = i18n.t(if (overdueDays > 0) "billing.overdue" else "billing.paymentDue"),
                    amountText = buildString {
                        append(i18n.t("billing.dueAmount", vars = mapOf("amount" to money(balance))))
                        // The overdue suffix is added only for a positive day count: 3 gives the
                        // due amount followed by the overdue-days text, while 0 gives the amount
                        // alone.
                        if (overdueDays > 0) {
                            append(" · ${i18n.t("billing.overdueDays", vars = mapOf("days" to overdueDays.toString()))}")
                        }
                    },
                    primaryLabel = i18n.t(if (canCreatePayment) "vehicle.collectPayment" else "search.openVehicle"),
                    primaryEnabled = canCreatePayment,
                    primaryLockedReason = i18n.t("billing.needPaymentPermission"),
                    onPrimary = {
                        runCatching {
                            // Collects the whole balance computed for this row, using the invoice
                            // version read when the row was built and the fixed method string
                            // "CASH".
                            onCollectPayment(it.id, balance, it.version, "CASH")
                        }.onSuccess {
                            // On failure the exception's own message is shown, and the fallback
                            // text is used only when that message is null.
                            actionMessage.value = i18n.t("billing.donePaid")
                        }.onFailure { error ->
                            actionMessage.value = error.message ?: i18n.t("billing.paymentFailed")
                        }
                    },
                    secondaryLabel = i18n.t("search.openVehicle"),
                    onSecondary = ReadyForBillingOpenVehicle(onOpenVehicle, repair)::invoke,
                )
            }
        }
    }
}
