/*
 * Exposes DashboardActions.createPayment as a five-argument suspend function value. It passes the
 * invoice id, amount, method, expected invoice version and client reference on unchanged.
 */
package com.belterix.feature.dashboard

private class CreatePaymentCall(private val actions: DashboardActions) : suspend (String, Double, String, Int, String) -> Unit {
    override suspend fun invoke(invoiceId: String, amount: Double, method: String, expectedInvoiceVersion: Int, clientReference: String) {
        actions.createPayment(invoiceId, amount, method, expectedInvoiceVersion, clientReference)
    }
}
