/*
 * Turns a list index into the key of its item.
 */
package com.belterix.feature.dashboard

class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
