/*
 * Bundles three optional identifiers, each defaulting to null, into one value.
 */
package com.belterix.data.repository

internal data class GenericTimeLogPayload(
    val repairOrderId: String? = null,
    val mechanicId: String? = null,
    val logId: String? = null
)
