/*
 * Exposes waiveInvoice as a suspend function value visible across the module, and passes the
 * invoice id, amount and expected version unchanged.
 */
package com.belterix.feature.dashboard

internal class WaiveInvoiceCall(private val actions: DashboardActions) : suspend (String, Double, Int, String) -> Unit {
    /**
     * The reason is forwarded as is.
     */
    override suspend fun invoke(invoiceId: String, amount: Double, expectedVersion: Int, reason: String) {
        actions.waiveInvoice(invoiceId, amount, expectedVersion, reason)
    }
}
