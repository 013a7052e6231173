package com.belterix.feature.dashboard

/** Maps a list index to the content type of the invoice at that position. */
internal class ReportInvoiceContentTypeByIndex(
    private val contentType: (ReportInvoiceUi) -> Any?,
    private val items: List<ReportInvoiceUi>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items, so indices must come from this same list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
