/*
 * Customer fields, each optional and null by default, with an optional expected version.
 */
package com.belterix.data.repository

internal data class GenericCustomerPayload(
    val id: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val address: String? = null,
    val expectedVersion: Int? = null,
)
