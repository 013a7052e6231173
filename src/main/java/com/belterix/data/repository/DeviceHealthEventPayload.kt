/*
 * Pairs a vehicle event id with an optional payload string.
 */
package com.belterix.data.repository

internal data class DeviceHealthEventPayload(
    val vehicleEventId: String,
    val eventPayload: String?,
)
