package com.belterix.data.repository

/**
 * Every field is nullable; unitCost is a Double, quantities are Int.
 */
internal data class GenericInventoryTxnPayload(
    val partId: String?,
    val quantity: Int?,
    val unitCost: Double?,
    val targetStock: Int?,
    val returnSource: String?,
    val referenceId: String?,
    val reason: String?,
)
