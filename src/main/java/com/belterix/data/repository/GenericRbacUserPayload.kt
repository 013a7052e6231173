package com.belterix.data.repository

/**
 * File-private; both fields nullable, so an absent flag is null, not false.
 */
private data class GenericRbacUserPayload(
    val isActive: Boolean?,
    val roleId: String?,
)
