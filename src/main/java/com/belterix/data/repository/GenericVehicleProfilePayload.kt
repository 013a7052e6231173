package com.belterix.data.repository

/**
 * Usable only inside this file. Every field is nullable, including year and
 * expectedVehicleVersion.
 */
private data class GenericVehicleProfilePayload(
    val customerId: String?,
    val ownerName: String?,
    val ownerPhone: String?,
    val make: String?,
    val model: String?,
    val year: Int?,
    val vin: String?,
    val expectedVehicleVersion: Int?
)
