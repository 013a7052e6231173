package com.belterix.feature.dashboard

// Part rows share no content type.
internal object DirectSaleItemNoContentType : (Any?) -> Any? {
    /**
     * Null for every row lets all rows be reused for one another.
     */
    override fun invoke(item: Any?): Any? = null
}
