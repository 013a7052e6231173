package com.belterix.data.repository

/**
 * Carries an optional active flag and role id, both of which default to null.
 */
internal data class GenericRbacUserPayload(
    val isActive: Boolean? = null,
    val roleId: String? = null,
)
