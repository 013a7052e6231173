/*
 * Holds one editable sale line, with its quantity and unit price kept as raw text.
 */
package com.belterix.feature.dashboard

internal data class DirectSaleDraftLine(
    val partId: String,
    val name: String,
    val stockLabel: String,
    val quantityText: String,
    val unitPriceText: String,
)
