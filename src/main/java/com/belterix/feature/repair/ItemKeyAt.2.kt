package com.belterix.feature.repair

/**
 * Adapts a row-based key function to lookup by list index.
 */
private class ItemKeyAt(private val key: (SearchVehicleRow) -> Any, private val items: List<SearchVehicleRow>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
