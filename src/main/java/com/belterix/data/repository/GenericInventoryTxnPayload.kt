/*
 * Describes one inventory transaction; every field, from part id to reason, is optional and
 * defaults to null.
 */
package com.belterix.data.repository

internal data class GenericInventoryTxnPayload(
    val partId: String? = null,
    val quantity: Int? = null,
    val unitCost: Double? = null,
    val targetStock: Int? = null,
    val returnSource: String? = null,
    val referenceId: String? = null,
    val reason: String? = null,
)
