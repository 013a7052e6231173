/*
 * Pairs a vehicle id with a repair order id in one result value.
 */
package com.belterix.feature.repair

data class FastIntakeResult(
    val vehicleId: String,
    val repairOrderId: String
)
