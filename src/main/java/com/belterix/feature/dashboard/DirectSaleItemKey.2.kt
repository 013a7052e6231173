package com.belterix.feature.dashboard

internal class DirectSaleItemKey<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Maps a row index to its item's key. The index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
