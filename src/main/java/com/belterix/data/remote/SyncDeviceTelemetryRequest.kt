/*
 * Holds a device's sync health snapshot: queue counts by state, sync timings, network and battery
 * conditions, the latest sync error and a free-form payload map.
 */
package com.belterix.data.remote

/**
 * Only deviceId must be supplied; platform defaults to ANDROID, the five queue counts default to
 * zero, and every other field defaults to null.
 */
data class SyncDeviceTelemetryRequest(
    val deviceId: String,
    val appVersion: String? = null,
    val platform: String = "ANDROID",
    val pendingQueue: Int = 0,
    val inFlightQueue: Int = 0,
    val failedQueue: Int = 0,
    val conflictQueue: Int = 0,
    val deadQueue: Int = 0,
    val lastSuccessfulSyncAt: String? = null,
    val lastSyncAttemptAt: String? = null,
    val averageSyncMs: Int? = null,
    val lastSyncDurationMs: Int? = null,
    val networkType: String? = null,
    val batteryOptimization: Boolean? = null,
    val isCharging: Boolean? = null,
    val batteryPercent: Int? = null,
    val syncErrorCode: String? = null,
    val syncErrorMessage: String? = null,
    val payload: Map<String, Any?>? = null,
)
