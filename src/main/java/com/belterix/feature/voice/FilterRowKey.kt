/*
 * Looks up an item's key by list index by calling key on items[index].
 */
package com.belterix.feature.voice

internal class FilterRowKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
