/*
 * Describes one device event health record to send; deviceId, clientEventId, eventType,
 * businessImpact, status and retryCount are required, source defaults to "ANDROID", and every
 * other field defaults to null.
 */
package com.belterix.data.remote

data class CreateDeviceEventHealthRequest(
        val vehicleId : String? = null,
        val deviceId : String,
        val clientEventId : String,
        val eventType : String,
        val businessImpact : String,
        val sourceType : String? = null,
        val sourceEntityId : String? = null,
        val status : String,
        val retryCount : Int,
        val lastErrorCode : String? = null,
        val source : String = "ANDROID",
        val payloadJson : String? = null)
