/*
 * Adds one lazy-list item holding the voided/refunded invoice section and hands the lookup maps
 * and the open-vehicle callback unchanged to ArchivedInvoicesQueueContent, which builds the rows.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.lazy.LazyListScope

import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.ui.i18n.BelteRixI18n

internal fun LazyListScope.archivedInvoicesItem(
    i18n: BelteRixI18n,
    archived: List<InvoiceUi>,
    repairById: Map<String, RepairOrderUi>,
    vehicleById: Map<String, VehicleUi>,
    customerById: Map<String, CustomerUi>,
    onOpenVehicle: (String, String?) -> Unit
) {
    item {
        // The count is archived.size, taken before rows with an unknown repair order are dropped,
        // so it can exceed the rows produced.
        QueueSection(
            i18n.t("billing.voidRefunded"),
            archived.size,
            i18n.t("billing.noArchivedInvoices")
        ) {
            ArchivedInvoicesQueueContent(
                archived,
                repairById,
                vehicleById,
                customerById,
                i18n,
                onOpenVehicle
            )
        }
    }
}
