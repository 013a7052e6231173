package com.belterix.feature.repair

/**
 * Like ItemKeyAt, but for content type, which may be null.
 */
private class ItemContentTypeAt(private val contentType: (SearchVehicleRow) -> Any?, private val items: List<SearchVehicleRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
