/*
 * Maps a list position to the key computed for that item.
 */
package com.belterix.feature.voice

private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
