/*
 * Carries vehicle fields as one value; each is nullable with a null default, so any subset can be
 * supplied by name.
 */
package com.belterix.data.repository

internal data class GenericVehiclePayload(
    val id: String? = null,
    val customerId: String? = null,
    val make: String? = null,
    val model: String? = null,
    val year: Int? = null,
    val vin: String? = null,
    val plateNumber: String? = null,
    val expectedVersion: Int? = null
)
