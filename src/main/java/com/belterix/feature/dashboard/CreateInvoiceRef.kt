/*
 * Adapts DashboardActions.createInvoice into a one-argument suspend function that forwards the
 * repair order id unchanged.
 */
package com.belterix.feature.dashboard

/** Bound function reference for [DashboardActions.createInvoice]. */
internal class CreateInvoiceRef(
    private val receiver: DashboardActions,
) : suspend (String) -> Unit {
    override suspend fun invoke(repairOrderId: String) {
        receiver.createInvoice(repairOrderId)
    }
}
