/*
 * Holds a vehicle's id, plate number, make and model as plain strings.
 */
package com.belterix.feature.repair

data class ExistingVehicleMatchUi(
    val id: String,
    val plateNumber: String,
    val make: String,
    val model: String
)
