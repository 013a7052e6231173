/*
 * Holds one part option with optional SKU and barcode, a stock count and its unit price as text.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.Stable

@Stable
data class WorkPartOptionUi(
    val id: String,
    val name: String,
    val sku: String?,
    val barcode: String?,
    val currentStock: Int,
    val unitPrice: String,
)
