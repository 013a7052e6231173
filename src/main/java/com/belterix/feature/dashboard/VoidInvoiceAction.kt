/*
 * Voids one invoice with the fixed reason "Customer return", passing its current version as
 * expectedVersion, and reports the outcome through actionMessage.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.ui.i18n.BelteRixI18n

private suspend fun voidInvoiceAction(
    repair: RepairOrderUi,
    invoice: InvoiceUi,
    i18n: BelteRixI18n,
    actionMessage: MutableState<String>,
    canVoidInvoice: Boolean,
    onOpenVehicle: (vehicleId: String, repairOrderId: String) -> Unit,
    onVoidInvoice: suspend (invoiceId: String, expectedVersion: Int, reason: String?) -> Unit
) {
    // Without void permission nothing is voided; the vehicle and repair order are opened instead
    // and actionMessage is left unchanged.
    if (!canVoidInvoice) {
        onOpenVehicle(repair.vehicleId, repair.id)
        return
    }
    runCatching { onVoidInvoice(invoice.id, invoice.version, "Customer return") }
        .onSuccess { actionMessage.value = i18n.t("billing.doneVoidQueued") }
        .onFailure { actionMessage.value = it.message ?: i18n.t("billing.voidFailed") }
}
