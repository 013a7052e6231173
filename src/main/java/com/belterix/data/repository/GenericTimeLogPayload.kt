package com.belterix.data.repository

/**
 * File-private. All three ids are nullable, so any may be missing.
 */
private data class GenericTimeLogPayload(
    val repairOrderId: String?,
    val mechanicId: String?,
    val logId: String?
)
