/*
 * Wraps one non-null plate number string, the only value this request holds.
 */
package com.belterix.data.remote

data class QuickCreateVehicleRequest(
    val plateNumber: String
)
