/*
 * Carries one vehicle's fields with an integer version and an updatedAt string; customer, year,
 * VIN and plate may be null.
 */
package com.belterix.data.remote

data class VehiclePullItem(
    val id: String,
    val customerId: String?,
    val make: String,
    val model: String,
    val year: Int?,
    val vin: String?,
    val plateNumber: String?,
    val version: Int,
    val updatedAt: String,
)
