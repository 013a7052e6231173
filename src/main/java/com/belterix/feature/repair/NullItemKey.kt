/*
 * Stateless function object that ignores its argument and always returns null.
 */
package com.belterix.feature.repair

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
