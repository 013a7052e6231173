package com.belterix.data.repository

import java.io.IOException

class Repository {

    private data class AuthoritativeInvoiceSnapshot(
        val version: Int,
        val paidAmount: Double,
        val totalAmount: Double
    )

    /**
     * Subclasses IOException, so any handler that catches IOException also catches this rate-limit
     * case unless it checks for this type first.
     */
    private class SyncRateLimitedException : IOException("Server is rate limiting sync; retry later.")

    data class DeviceTelemetryEnvironment(
        val networkType: String?,
        val batteryOptimization: Boolean?,
        val isCharging: Boolean?,
        val batteryPercent: Int?
    )

    private data class QueueCounts(
        val pending: Int,
        val inFlight: Int,
        val failed: Int,
        val conflict: Int,
        val dead: Int
    )

    companion object

}
