/*
 * Vehicle record with optional owner, year, plate and VIN plus an integer version.
 */
package com.belterix.feature.repair

data class VehicleUi(
    val id: String,
    val customerId: String?,
    val make: String,
    val model: String,
    val year: Int?,
    val plateNumber: String?,
    val vin: String?,
    val version: Int,
)
