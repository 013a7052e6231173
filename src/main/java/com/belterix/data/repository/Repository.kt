package com.belterix.data.repository

import android.util.Log
import com.belterix.auth.SessionStore
import com.belterix.data.local.AppDatabase
import com.belterix.data.local.CustomerDao
import com.belterix.data.local.DeviceHealthOutboxDao
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.InventoryTransactionDao
import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.PartDao
import com.belterix.data.local.PaymentDao
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderItemDao
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.VehicleDao
import com.belterix.data.local.VehicleEventOutboxDao
import com.belterix.data.remote.ApiErrorEnvelope
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.DiagnosisIssuePayload
import com.belterix.sync.SyncStateStore
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.sync.Mutex

class Repository(
    private val api: BelteRixApi,
    private val sessionStore: SessionStore,
    private val database: AppDatabase,
    private val customerDao: CustomerDao,
    private val vehicleDao: VehicleDao,
    private val repairOrderDao: RepairOrderDao,
    private val repairOrderItemDao: RepairOrderItemDao,
    private val invoiceDao: InvoiceDao,
    private val paymentDao: PaymentDao,
    private val partDao: PartDao,
    private val inventoryTransactionDao: InventoryTransactionDao,
    private val invoiceSyncDao: InvoiceSyncDao,
    private val paymentSyncDao: PaymentSyncDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val genericSyncDao: GenericSyncDao,
    private val vehicleEventOutboxDao: VehicleEventOutboxDao,
    private val deviceHealthOutboxDao: DeviceHealthOutboxDao,
    private val syncStateStore: SyncStateStore,
    private val triggerSync: () -> Unit = {}
) {
    companion object {
        /**
         * 45 seconds.
         */
        private const val STALE_IN_FLIGHT_MS = 45_000L
        /**
         * 30 seconds.
         */
        private const val SYNC_SUMMARY_CACHE_MS = 30_000L
        private const val MAX_SYNC_RETRIES = 3

        private const val TAG = "SYNC_DEBUG"

        /**
         * This mutex lives in the companion, so every Repository instance in the process shares
         * it.
         */
        private val syncRunMutex = Mutex()

        private val RETRYABLE_SYNC_ERROR_CODES = setOf(
            "NETWORK_TIMEOUT",
            "NETWORK_DNS",
            "NETWORK_IO",
            "RECOVERED_STARTUP_IN_FLIGHT",
            "DEPENDENCY_PENDING",
            "DEPENDENCY_REBOUND",
            "INTERNAL_ERROR",
            "TIMEOUT",
            "RATE_LIMITED"
        )
    }

    private val retryableGenericFailureCodes = setOf(
        "ENTITY_NOT_FOUND"
    )
    // KotlinJsonAdapterFactory lets Moshi handle Kotlin classes by reflection, including their
    // nullability and default values. Every adapter below is built once, per instance.
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val errorAdapter = moshi.adapter(ApiErrorEnvelope::class.java)
    private val customerPayloadAdapter = moshi.adapter(GenericCustomerPayload::class.java)
    private val vehiclePayloadAdapter = moshi.adapter(GenericVehiclePayload::class.java)
    private val repairOrderPayloadAdapter = moshi.adapter(GenericRepairOrderPayload::class.java)
    // The parameterized type keeps the element type, which List::class.java alone loses to
    // erasure.
    private val diagnosisIssueListAdapter = moshi.adapter<List<DiagnosisIssuePayload>>(
        Types.newParameterizedType(List::class.java, DiagnosisIssuePayload::class.java)
    )
    private val repairOrderItemPayloadAdapter = moshi.adapter(GenericRepairOrderItemPayload::class.java)
    private val partPayloadAdapter = moshi.adapter(GenericPartPayload::class.java)
    private val inventoryPayloadAdapter = moshi.adapter(GenericInventoryTxnPayload::class.java)
    private val invoicePayloadAdapter = moshi.adapter(GenericInvoicePayload::class.java)
    private val reminderPayloadAdapter = moshi.adapter(GenericReminderPayload::class.java)
    private val timeLogPayloadAdapter = moshi.adapter(GenericTimeLogPayload::class.java)
    private val estimatePayloadAdapter = moshi.adapter(GenericEstimatePayload::class.java)
    private val rbacUserPayloadAdapter = moshi.adapter(GenericRbacUserPayload::class.java)
    private val vehicleProfilePayloadAdapter = moshi.adapter(GenericVehicleProfilePayload::class.java)
    private val paymentEventPayloadAdapter = moshi.adapter(PaymentCollectedEventPayload::class.java)
    private val checkInEventPayloadAdapter = moshi.adapter(CheckInRecordedEventPayload::class.java)
    private val vehicleEventPayloadAdapter = moshi.adapter(VehicleUpdatedEventPayload::class.java)
    private val jobClosedEventPayloadAdapter = moshi.adapter(JobClosedEventPayload::class.java)
    private val deviceHealthPayloadAdapter = moshi.adapter(DeviceHealthEventPayload::class.java)
    private val syncSessionHealthPayloadAdapter = moshi.adapter(SyncSessionHealthPayload::class.java)

    private var cachedSyncSummaryCounts: Map<String, Int>? = null
    private var cachedSyncSummaryAt: Long = 0

    private fun syncLog(message: String) {
        Log.d(TAG, message)
    }

    private fun encodeDiagnosisIssuesJson(issues: List<DiagnosisIssuePayload>?): String? {
        // Trim entries, drop blank issues, then keep the first of each id + case-insensitive issue pair.
        val normalized = issues
            ?.mapNotNull { payload ->
                val issue = payload.issue.trim()
                if (issue.isBlank()) {
                    null
                } else {
                    DiagnosisIssuePayload(payload.id?.trim()?.takeIf { it.isNotBlank() }, issue)
                }
            }
            ?.distinctBy { "${it.id.orEmpty()}::${it.issue.lowercase(Locale.ROOT)}" }
            .orEmpty()
        // Returns null rather than "[]" when the input is null or every issue is blank, so callers
        // never store an empty list.
        return if (normalized.isEmpty()) null else diagnosisIssueListAdapter.toJson(normalized)
    }

    // Applies the same cleanup as encoding, so a decoded list matches what encoding would produce.
    // Returns null for blank input, a JSON null, or a list with no usable issues.
    private fun decodeDiagnosisIssuesJson(raw: String?): List<DiagnosisIssuePayload>? {
        if (raw.isNullOrBlank()) return null
        // Malformed JSON makes Moshi throw. It is not caught here, so the exception reaches the
        // caller.
        val parsed = diagnosisIssueListAdapter.fromJson(raw) ?: return null
        val normalized = parsed
            .mapNotNull { payload ->
                val issue = payload.issue.trim()
                if (issue.isBlank()) {
                    null
                } else {
                    DiagnosisIssuePayload(payload.id?.trim()?.takeIf { it.isNotBlank() }, issue)
                }
            }
            .distinctBy { "${it.id.orEmpty()}::${it.issue.lowercase(Locale.ROOT)}" }
        return normalized.takeIf { it.isNotEmpty() }
    }

    // Output is ISO-8601 in UTC. For example, 0 gives "1970-01-01T00:00:00Z" and 1500 gives
    // "1970-01-01T00:00:01.500Z"; the fraction appears only when it is non-zero.
    private fun isoTimestamp(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis).toString()

}
