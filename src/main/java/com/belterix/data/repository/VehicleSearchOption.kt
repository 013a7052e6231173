/*
 * Pairs a vehicle id with its plate, make and model; none of the four may be null.
 */
package com.belterix.data.repository

data class VehicleSearchOption(
    val id: String,
    val plateNumber: String,
    val make: String,
    val model: String,
)
