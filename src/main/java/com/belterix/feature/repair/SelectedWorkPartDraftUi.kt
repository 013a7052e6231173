/*
 * Holds a chosen part whose quantity and unit price are kept as unparsed text.
 */
package com.belterix.feature.repair

internal data class SelectedWorkPartDraftUi(
    val partId: String,
    val name: String,
    val stockLabel: String,
    val quantityText: String,
    val unitPriceText: String,
)
