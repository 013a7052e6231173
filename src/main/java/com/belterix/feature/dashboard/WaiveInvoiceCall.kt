package com.belterix.feature.dashboard

private class WaiveInvoiceCall(private val actions: DashboardActions) : suspend (String, Double, Int, String?) -> Unit {
    /**
     * note may be null and is forwarded as is.
     */
    override suspend fun invoke(invoiceId: String, amount: Double, expectedVersion: Int, note: String?) {
        actions.waiveInvoice(invoiceId, amount, expectedVersion, note)
    }
}
