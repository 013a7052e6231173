package com.belterix.data.repository

import com.belterix.auth.SessionStore
import com.belterix.data.local.BelteRixDatabase
import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.InvoiceEntity
import com.belterix.data.local.JobDao
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.SyncQueueDao
import com.belterix.data.local.SyncTombstoneDao
import com.belterix.data.local.VehicleDao
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.InvoicePullItem
import com.belterix.data.remote.InvoiceResponse
import com.belterix.data.remote.SyncDeviceTelemetryRequest
import com.belterix.sync.DelayedRetryInspector
import com.belterix.sync.SyncStateStore
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class Repository @Inject constructor(
    private val database: BelteRixDatabase,
    private val queueDao: SyncQueueDao,
    private val vehicleDao: VehicleDao,
    private val repairOrderDao: RepairOrderDao,
    private val jobDao: JobDao,
    private val invoiceDao: InvoiceDao,
    private val api: BelteRixApi,
    private val sessionStore: SessionStore,
    private val syncStateStore: SyncStateStore,
    private val tombstoneDao: SyncTombstoneDao,
    private val delayedRetryInspector: DelayedRetryInspector
) {
    companion object

    private fun invoiceEntityFromResponse(
        invoice: InvoiceResponse,
        fallbackRepairOrderId: String?,
        fallbackVehicleId: String?,
        fallbackTotalAmount: String?,
        fallbackPaidAmount: String?,
        updatedAt: Long?
    ): InvoiceEntity {
        // Resolved once so that a missing subtotal falls back to the same total, including the
        // caller's fallback.
        val totalAmount = invoice.totalAmount ?: fallbackTotalAmount
        return InvoiceEntity(
            id = invoice.id,
            repairOrderId = invoice.repairOrderId ?: fallbackRepairOrderId,
            vehicleId = invoice.vehicleId ?: fallbackVehicleId ?: invoice.vehicle?.id,
            invoiceNumber = invoice.invoiceNumber,
            subtotal = invoice.subtotal ?: totalAmount,
            discountType = invoice.discountType ?: "FIXED",
            discountRate = invoice.discountRate ?: "0",
            discountAmount = invoice.discountAmount ?: "0",
            pricingMode = invoice.pricingMode ?: "NO_VAT",
            taxType = invoice.taxType ?: "NONE",
            taxName = invoice.taxName ?: "VAT",
            taxRate = invoice.taxRate ?: "0",
            taxFixedAmount = invoice.taxFixedAmount ?: "0",
            taxAmount = invoice.taxAmount ?: "0",
            roundingAdjustment = invoice.roundingAdjustment ?: "0",
            terms = invoice.terms,
            totalAmount = totalAmount,
            paidAmount = invoice.paidAmount ?: fallbackPaidAmount,
            status = invoice.status,
            version = invoice.version,
            dueDate = invoice.dueDate?.let(::parseServerTimestamp),
            updatedAt = updatedAt
                ?: invoice.issuedAt?.let(::parseServerTimestamp)
                ?: invoice.createdAt?.let(::parseServerTimestamp)
                ?: System.currentTimeMillis()
        )
    }

    /**
     * Paid amount and status default to the pulled values, and a caller may override them. The
     * updated time is always parsed from the pulled item, with no fallback.
     */
    private fun invoiceEntityFromPull(
        invoice: InvoicePullItem,
        paidAmount: String? = invoice.paidAmount,
        status: String? = invoice.status
    ): InvoiceEntity {
        return InvoiceEntity(
            id = invoice.id,
            repairOrderId = invoice.repairOrderId,
            vehicleId = invoice.vehicleId,
            invoiceNumber = invoice.invoiceNumber,
            subtotal = invoice.subtotal ?: invoice.totalAmount,
            discountType = invoice.discountType ?: "FIXED",
            discountRate = invoice.discountRate ?: "0",
            discountAmount = invoice.discountAmount ?: "0",
            pricingMode = invoice.pricingMode ?: "NO_VAT",
            taxType = invoice.taxType ?: "NONE",
            taxName = invoice.taxName ?: "VAT",
            taxRate = invoice.taxRate ?: "0",
            taxFixedAmount = invoice.taxFixedAmount ?: "0",
            taxAmount = invoice.taxAmount ?: "0",
            roundingAdjustment = invoice.roundingAdjustment ?: "0",
            terms = invoice.terms,
            totalAmount = invoice.totalAmount,
            paidAmount = paidAmount,
            status = status,
            version = invoice.version,
            dueDate = invoice.dueDate?.let(::parseServerTimestamp),
            updatedAt = parseServerTimestamp(invoice.updatedAt)
        )
    }

    private fun backoffDelayMs(retryCount: Int): Long =
        1000L * when (retryCount.coerceAtLeast(1)) {
            1 -> 5L
            2 -> 15L
            3 -> 30L
            else -> 60L
        }

    /**
     * The default arguments read the sync state store at call time, not at construction.
     */
    suspend fun reportSyncTelemetry(
        environment: DeviceTelemetryEnvironment,
        lastSyncAttemptAt: String? = syncStateStore.getLastSyncAttemptAt(),
        lastSuccessfulSyncAt: String? = syncStateStore.getLastSuccessfulSyncAt(),
        lastSyncDurationMs: Long? = syncStateStore.getLastSyncDurationMs(),
        syncErrorCode: String? = null,
        syncErrorMessage: String? = null
    ) {
        val counts = queueCounts()
        val averageSyncDurationMs = syncStateStore.getAverageSyncDurationMs()
        val request = SyncDeviceTelemetryRequest(
            deviceId = sessionStore.getOrCreateDeviceId(),
            appVersion = "1.0.23",
            pendingJobs = counts.pending,
            inFlightJobs = counts.inFlight,
            failedJobs = counts.failed,
            conflictJobs = counts.conflict,
            deadJobs = counts.dead,
            lastSuccessfulSyncAt = lastSuccessfulSyncAt,
            lastSyncAttemptAt = lastSyncAttemptAt,
            averageSyncDurationMs = averageSyncDurationMs?.toInt(),
            lastSyncDurationMs = lastSyncDurationMs?.toInt(),
            networkType = environment.networkType,
            batteryOptimization = environment.batteryOptimization,
            isCharging = environment.isCharging,
            batteryPercent = environment.batteryPercent,
            lastError = syncErrorCode,
            lastErrorMessage = syncErrorMessage?.take(250),
            metadata = mapOf("source" to "SyncWorker", "schemaVersion" to 1)
        )
        // A failed report is logged and not rethrown, so telemetry errors never reach the caller.
        runCatching { api.reportSyncDeviceTelemetry(request) }
            .onFailure { syncLog("device telemetry report failed: ${it.javaClass.simpleName} ${it.message}") }
    }

    private suspend fun queueCounts(): QueueCounts {
        // Each status is a separate query, so the five counts are not read as one snapshot.
        suspend fun count(status: String): Int = queueDao.countByStatus(status)

        return QueueCounts(
            pending = count("PENDING"),
            inFlight = count("IN_FLIGHT"),
            failed = count("FAILED"),
            conflict = count("CONFLICT"),
            dead = count("DEAD")
        )
    }

}
