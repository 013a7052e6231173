package com.belterix.feature.dashboard

// Maps a list index to the key of the item at that index.
class ReportScreenItemsKey(
    private val key: (ReportInvoiceUi) -> Any,
    private val items: List<ReportInvoiceUi>,
) : (Int) -> Any {
    /**
     * index must be in 0 until items.size. items must match the list being shown.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
