package com.belterix.feature.voice

/**
 * Index-based adapter for contentType; an out-of-range index throws from items.
 */
private class FilterRowContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (index: Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
