/*
 * Requires repairOrderId and status at construction; only reason may be null, and it has no
 * default.
 */
package com.belterix.data.repository

internal data class JobClosedEventPayload(
    val repairOrderId: String,
    val status: String,
    val reason: String?
)
