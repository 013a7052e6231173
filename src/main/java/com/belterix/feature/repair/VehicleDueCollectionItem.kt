/*
 * Renders the vehicle's due-collection card as a lazy-list item. It passes the total, the count of
 * due invoices and a collect action built over the shared selection and sheet states.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class VehicleDueCollectionItem(
    private val totalDue: Double,
    private val dueInvoices: List<InvoiceUi>,
    private val canCollectPayment: Boolean,
    private val selectedDueInvoiceId: MutableState<String?>,
    private val showCollectDueSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        VehicleDueCollectionCard(
            totalDue = totalDue,
            dueRecordCount = dueInvoices.size,
            canCollectPayment = canCollectPayment,
            onCollectDue = VehicleDueCollectAction(dueInvoices, selectedDueInvoiceId, showCollectDueSheet),
        )
    }
}
