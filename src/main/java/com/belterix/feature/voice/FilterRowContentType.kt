/*
 * Looks up an item's content type by list index by calling contentType on items[index].
 */
package com.belterix.feature.voice

internal class FilterRowContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
