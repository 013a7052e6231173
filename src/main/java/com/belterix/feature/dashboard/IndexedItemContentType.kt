/*
 * Returns a null content type for every index; the read item is discarded.
 */
package com.belterix.feature.dashboard

public class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
