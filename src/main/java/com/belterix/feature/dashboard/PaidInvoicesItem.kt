/*
 * Adds one lazy-list item for the paid-invoice section. It forwards every argument unchanged to
 * PaidInvoicesQueueContent, including the void permission, the suspend print and void callbacks
 * and the shared actionMessage state.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.ui.i18n.BelteRixI18n

internal fun LazyListScope.paidInvoicesItem(
    i18n: BelteRixI18n,
    paid: List<InvoiceUi>,
    repairById: Map<String, RepairOrderUi>,
    vehicleById: Map<String, VehicleUi>,
    customerById: Map<String, CustomerUi>,
    canVoidInvoice: Boolean,
    onPrintInvoice: suspend (String) -> Unit,
    actionMessage: MutableState<String>,
    onOpenVehicle: (String, String?) -> Unit,
    onVoidInvoice: suspend (String, Int, String) -> Unit
) {
    item {
        // The count is paid.size, taken before rows with an unknown repair order are dropped, so
        // it can exceed the rows produced.
        QueueSection(
            i18n.t("vehicle.paidBadge"),
            paid.size,
            i18n.t("billing.noPaidInvoices")
        ) {
            // actionMessage is the same MutableState the row callbacks write to, so any status
            // text they set is visible to every other holder of that state.
            PaidInvoicesQueueContent(
                paid,
                repairById,
                vehicleById,
                customerById,
                i18n,
                canVoidInvoice,
                onPrintInvoice,
                actionMessage,
                onOpenVehicle,
                onVoidInvoice
            )
        }
    }
}
