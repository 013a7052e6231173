/*
 * Combines owner contact details and vehicle details in one value; every field, including
 * expectedVehicleVersion, is nullable and defaults to null.
 */
package com.belterix.data.repository

internal data class GenericVehicleProfilePayload(
    val customerId: String? = null,
    val ownerName: String? = null,
    val ownerPhone: String? = null,
    val make: String? = null,
    val model: String? = null,
    val year: Int? = null,
    val vin: String? = null,
    val expectedVehicleVersion: Int? = null
)
