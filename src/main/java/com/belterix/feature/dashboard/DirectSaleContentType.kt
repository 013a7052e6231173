/*
 * Adapts a per-item content type function into the index-based form lazy lists expect.
 */
package com.belterix.feature.dashboard

internal class DirectSaleContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
