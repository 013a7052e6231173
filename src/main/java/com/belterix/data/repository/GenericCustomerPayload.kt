package com.belterix.data.repository

/**
 * Every field is nullable, including id, so a payload may carry any subset.
 */
internal data class GenericCustomerPayload(
    val id: String?,
    val name: String?,
    val phone: String?,
    val email: String?,
    val address: String?,
    val expectedVersion: Int?,
)
