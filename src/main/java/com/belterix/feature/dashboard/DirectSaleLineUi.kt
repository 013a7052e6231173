/*
 * Holds a sale line's part id, whole-number quantity and Double unit price.
 */
package com.belterix.feature.dashboard

data class DirectSaleLineUi(
    val partId: String,
    val quantity: Int,
    val unitPrice: Double,
)
