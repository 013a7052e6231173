/*
 * Key function returning null for every item it gets.
 */
package com.belterix.feature.dashboard

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
