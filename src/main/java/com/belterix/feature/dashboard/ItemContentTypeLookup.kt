/*
 * Turns a list index into the content type of its item.
 */
package com.belterix.feature.dashboard

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
