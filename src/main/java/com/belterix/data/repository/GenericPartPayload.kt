/*
 * Holds part fields as nullable values that default to null, so a caller can set any subset by
 * name.
 */
package com.belterix.data.repository

internal data class GenericPartPayload(
    val id: String? = null,
    val name: String? = null,
    val sku: String? = null,
    val barcode: String? = null,
    val unitCost: Double? = null,
    val unitPrice: Double? = null,
    val minimumStock: Int? = null,
    val initialStock: Int? = null,
)
