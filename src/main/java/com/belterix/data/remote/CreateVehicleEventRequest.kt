/*
 * Describes one vehicle event whose payload is a prebuilt JSON string; source defaults to ANDROID
 * and schema version to 1.
 */
package com.belterix.data.remote

data class CreateVehicleEventRequest(
    val vehicleId: String,
    val eventType: String,
    val source: String = "ANDROID",
    val schemaVersion: Int = 1,
    val sequence: Long,
    val sourceType: String? = null,
    val sourceEntityId: String? = null,
    val clientEventId: String,
    val eventAt: String? = null,
    val payloadJson: String
)
