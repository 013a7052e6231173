package com.belterix.data.repository

/**
 * File-private; every field is nullable, so any absent value is null and must be checked.
 */
private data class GenericPartPayload(
    val id: String?,
    val name: String?,
    val sku: String?,
    val barcode: String?,
    val unitCost: Double?,
    val unitPrice: Double?,
    val minimumStock: Int?,
    val initialStock: Int?,
)
