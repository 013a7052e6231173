/*
 * Keys each invoice by its invoiceId.
 */
package com.belterix.feature.dashboard

internal object ReportScreenInvoiceKey : (ReportInvoiceUi) -> Any {
    override fun invoke(invoice: ReportInvoiceUi): Any = invoice.invoiceId
}
