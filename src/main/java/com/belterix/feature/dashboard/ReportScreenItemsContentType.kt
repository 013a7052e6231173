package com.belterix.feature.dashboard

// Every list item has no content type.
object ReportScreenItemsContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same reuse type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
