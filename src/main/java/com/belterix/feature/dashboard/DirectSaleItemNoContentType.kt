package com.belterix.feature.dashboard

// Default content type for list items: none.
object DirectSaleItemNoContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(unused: Any?): Any? = null
}
