/*
 * Exposes DashboardActions.createInvoice as a suspend function value taking one repair order id.
 */
package com.belterix.feature.dashboard

private class CreateInvoiceCall(private val actions: DashboardActions) : suspend (String) -> Unit {
    override suspend fun invoke(repairOrderId: String) = actions.createInvoice(repairOrderId)
}
