/*
 * Renders the draft-invoice queue section, with one row for each draft whose repair order is found
 * in repairById. The vehicle and customer for the subtitle come from the lookup maps. The primary
 * action finalizes the invoice by id and version and writes the result into the shared
 * actionMessage state. The secondary action opens the repair order's vehicle.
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

internal class InvoicesQueueItem(
    private val i18n: BelteRixI18n,
    private val drafts: List<InvoiceUi>,
    private val repairById: Map<String, RepairOrderUi>,
    private val vehicleById: Map<String, VehicleUi>,
    private val customerById: Map<String, CustomerUi>,
    private val canFinalize: Boolean,
    private val onFinalizeInvoice: suspend (String, Int) -> Unit,
    private val actionMessage: MutableState<String>,
    private val onOpenVehicle: (String, String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The section count is the full size of drafts, including any drafts skipped below because
        // they have no known repair order.
        QueueSection(i18n.t("billing.draftInvoices"), drafts.size, i18n.t("billing.noDraftInvoices")) {
            drafts.forEach { invoice ->
                // Drafts without a known repair order are not listed.
                repairById[invoice.repairOrderId]?.let { repairOrder ->
                    val vehicle = vehicleById[repairOrder.vehicleId]
                    // The customer is null if the vehicle is unknown, if it has no customerId, or
                    // if that id is missing from customerById; displayPlateCustomer receives these
                    // nullable values.
                    val customer = vehicle?.customerId?.let { customerById[it] }
                    QueueRow(
                        title = invoice.invoiceNumber ?: i18n.t("billing.draftInvoice"),
                        subtitle = displayPlateCustomer(vehicle, customer, i18n),
                        status = i18n.t("billing.draft"),
                        amountText = i18n.t("billing.totalAmount", vars = mapOf("amount" to money(amount(invoice.totalAmount)))),
                        primaryLabel = i18n.t(if (canFinalize) "billing.finalize" else "search.openVehicle"),
                        primaryEnabled = canFinalize,
                        primaryLockedReason = i18n.t("billing.needFinalizePermission"),
                        onPrimary = {
                            runCatching {
                                onFinalizeInvoice(invoice.id, invoice.version)
                            }.onSuccess {
                                actionMessage.value = i18n.t("billing.doneFinalizeQueued")
                            }.onFailure {
                                // If the exception carries no message, the localized
                                // finalize-failed text is shown instead.
                                actionMessage.value = it.message ?: i18n.t("billing.finalizeFailed")
                            }
                        },
                        secondaryLabel = i18n.t("search.openVehicle"),
                        onSecondary = {
                            onOpenVehicle(repairOrder.vehicleId, repairOrder.id)
                        },
                    )
                }
            }
        }
    }
}
