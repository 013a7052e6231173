package com.belterix.data.repository

import android.util.Log
import androidx.room.withTransaction
import com.belterix.auth.SessionStore
import com.belterix.core.vehicle.normalizeBdPlate
import com.belterix.data.local.AppDatabase
import com.belterix.data.local.CustomerDao
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.DeviceHealthOutboxDao
import com.belterix.data.local.DeviceHealthOutboxEntity
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.InventoryTransactionDao
import com.belterix.data.local.InventoryTransactionEntity
import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.InvoiceEntity
import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.InvoiceSyncEntity
import com.belterix.data.local.PartDao
import com.belterix.data.local.PartEntity
import com.belterix.data.local.PaymentDao
import com.belterix.data.local.PaymentEntity
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.PaymentSyncEntity
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderEntity
import com.belterix.data.local.RepairOrderItemDao
import com.belterix.data.local.RepairOrderItemEntity
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.RepairOrderSyncEntity
import com.belterix.data.local.VehicleDao
import com.belterix.data.local.VehicleEntity
import com.belterix.data.local.VehicleEventOutboxDao
import com.belterix.data.local.VehicleEventOutboxEntity
import com.belterix.data.remote.AdjustStockRequest
import com.belterix.data.remote.ApiErrorEnvelope
import com.belterix.data.remote.AssignRoleRequest
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CompletePasswordResetRequest
import com.belterix.data.remote.CreateCustomerRequest
import com.belterix.data.remote.CreateDeviceEventHealthRequest
import com.belterix.data.remote.CreateDirectSaleInvoiceItemRequest
import com.belterix.data.remote.CreateDirectSaleInvoiceRequest
import com.belterix.data.remote.CreateInvoiceRequest
import com.belterix.data.remote.CreatePartRequest
import com.belterix.data.remote.CreatePaymentRequest
import com.belterix.data.remote.CreateReminderRequest
import com.belterix.data.remote.CreateRepairOrderItemRequest
import com.belterix.data.remote.CreateRepairOrderRequest
import com.belterix.data.remote.CreateVehicleEventRequest
import com.belterix.data.remote.CreateVehicleRequest
import com.belterix.data.remote.CustomerPullItem
import com.belterix.data.remote.DashboardSummaryPagination
import com.belterix.data.remote.DeleteRepairOrderItemRequest
import com.belterix.data.remote.DeleteWithVersionRequest
import com.belterix.data.remote.DiagnosisIssuePayload
import com.belterix.data.remote.EnrichVehicleProfileRequest
import com.belterix.data.remote.EstimateDecisionRequest
import com.belterix.data.remote.EstimateRequest
import com.belterix.data.remote.EstimateResponse
import com.belterix.data.remote.FinalizeInvoiceRequest
import com.belterix.data.remote.ForgotPasswordRequest
import com.belterix.data.remote.GarageProfileResponse
import com.belterix.data.remote.InspectionChecklistEntryRequest
import com.belterix.data.remote.InvoicePullItem
import com.belterix.data.remote.InvoiceResponse
import com.belterix.data.remote.LoginRequest
import com.belterix.data.remote.PresetSuggestionsResponse
import com.belterix.data.remote.ProcessVoiceCommandRequest
import com.belterix.data.remote.ProcessVoiceCommandResponse
import com.belterix.data.remote.PullSyncResponse
import com.belterix.data.remote.PurchaseStockRequest
import com.belterix.data.remote.QuickCreateVehicleRequest
import com.belterix.data.remote.RbacRoleResponse
import com.belterix.data.remote.RbacUserResponse
import com.belterix.data.remote.ReminderResponse
import com.belterix.data.remote.RepairOrderTransitionOption
import com.belterix.data.remote.ReturnStockRequest
import com.belterix.data.remote.SetUserActiveRequest
import com.belterix.data.remote.SyncDeviceTelemetryRequest
import com.belterix.data.remote.TimeLogResponse
import com.belterix.data.remote.TimeLogStartRequest
import com.belterix.data.remote.TimeLogStopRequest
import com.belterix.data.remote.TransitionRepairOrderStatusRequest
import com.belterix.data.remote.UpdateCustomerRequest
import com.belterix.data.remote.UpdateGarageProfileRequest
import com.belterix.data.remote.UpdateRepairOrderBlueprintRequest
import com.belterix.data.remote.UpdateRepairOrderItemRequest
import com.belterix.data.remote.UpdateRepairOrderRequest
import com.belterix.data.remote.UpdateVehicleRequest
import com.belterix.data.remote.VehiclePullItem
import com.belterix.data.remote.VehicleSearchResultResponse
import com.belterix.data.remote.VoidInvoiceRequest
import com.belterix.data.remote.WaiveInvoiceRequest
import com.belterix.feature.dashboard.DirectSaleLineUi
import com.belterix.feature.dashboard.OwnerDashboardUi
import com.belterix.feature.dashboard.OwnerMechanicRowUi
import com.belterix.feature.dashboard.OwnerMonthlyRevenueUi
import com.belterix.feature.dashboard.OwnerOutstandingAgingUi
import com.belterix.feature.dashboard.OwnerPaymentMethodUi
import com.belterix.feature.dashboard.OwnerProfitRowUi
import com.belterix.feature.dashboard.OwnerTopCustomerUi
import com.belterix.feature.dashboard.ReportInvoiceUi
import com.belterix.feature.dashboard.ReportSummaryUi
import com.belterix.sync.SyncStateStore
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.math.BigDecimal
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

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

        private const val MUTATION_TIME_LOG = "TIME_LOG"
        private const val MUTATION_REMINDER = "REMINDER"
        private const val OP_START = "START"
        private const val OP_STOP = "STOP"
        private const val OP_DELETE = "DELETE"
        private const val OP_CREATE = "CREATE"
        private const val ENTITY_REPAIR_ORDER = "REPAIR_ORDER"
        private const val ENTITY_REPAIR_ORDER_ITEM = "REPAIR_ORDER_ITEM"
        private const val OP_UPDATE = "UPDATE"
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

    private fun invoiceEntityFromResponse(
        invoice: InvoiceResponse,
        fallbackRepairOrderId: String? = null,
        fallbackVehicleId: String? = null,
        fallbackTotalAmount: String? = null,
        fallbackPaidAmount: String? = null,
        updatedAt: Long? = null
    ): InvoiceEntity {
        // Resolved once so that a missing subtotal falls back to the same total, including the
        // caller's fallback.
        val totalAmount = invoice.totalAmount ?: fallbackTotalAmount ?: "0"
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
            paidAmount = invoice.paidAmount ?: fallbackPaidAmount ?: "0",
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
            paidAmount = paidAmount ?: invoice.paidAmount,
            status = status ?: invoice.status,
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
        lastSyncAttemptAt: String? = syncStateStore.lastSyncAttemptAt,
        lastSuccessfulSyncAt: String? = syncStateStore.lastSuccessfulSyncAt,
        lastSyncDurationMs: Long? = syncStateStore.lastSyncDurationMs,
        syncErrorCode: String? = null,
        syncErrorMessage: String? = null
    ) {
        val counts = queueCounts()
        val averageSyncDurationMs = syncStateStore.averageSyncDurationMs
        val request = SyncDeviceTelemetryRequest(
            deviceId = sessionStore.getOrCreateDeviceId(),
            appVersion = "1.0.23",
            pendingQueue = counts.pending,
            inFlightQueue = counts.inFlight,
            failedQueue = counts.failed,
            conflictQueue = counts.conflict,
            deadQueue = counts.dead,
            lastSuccessfulSyncAt = lastSuccessfulSyncAt,
            lastSyncAttemptAt = lastSyncAttemptAt,
            averageSyncMs = averageSyncDurationMs?.toInt(),
            lastSyncDurationMs = lastSyncDurationMs?.toInt(),
            networkType = environment.networkType,
            batteryOptimization = environment.batteryOptimization,
            isCharging = environment.isCharging,
            batteryPercent = environment.batteryPercent,
            syncErrorCode = syncErrorCode,
            syncErrorMessage = syncErrorMessage?.take(250),
            payload = mapOf("source" to "SyncWorker", "schemaVersion" to 1)
        )
        // A failed report is logged and not rethrown, so telemetry errors never reach the caller.
        runCatching { api.reportSyncDeviceTelemetry(request) }
            .onFailure { syncLog("device telemetry report failed: ${it.javaClass.simpleName} ${it.message}") }
    }

    private suspend fun queueCounts(): QueueCounts {
        // Each status is a separate query, so the five counts are not read as one snapshot.
        suspend fun count(status: String): Int = countQueued(status)

        return QueueCounts(
            pending = count("PENDING"),
            inFlight = count("IN_FLIGHT"),
            failed = count("FAILED"),
            conflict = count("CONFLICT"),
            dead = count("DEAD")
        )
    }

    // Total number of queued items with the given status across all sync queues and outboxes.
    private suspend fun countQueued(status: String): Int {
        var total = invoiceSyncDao.countByStatus(status)
        total += paymentSyncDao.countByStatus(status)
        total += repairOrderSyncDao.countByStatus(status)
        total += genericSyncDao.countByStatus(status)
        total += vehicleEventOutboxDao.countByStatus(status)
        total += deviceHealthOutboxDao.countByStatus(status)
        return total
    }

    suspend fun createCustomerLocal(customer: CustomerEntity) {
        customerDao.upsert(customer)
        enqueueGenericMutation(
            entityType = "CUSTOMER",
            entityId = customer.id,
            operation = "CREATE",
            payload = customerPayloadAdapter.toJson(
                GenericCustomerPayload(
                    id = customer.id,
                    name = customer.name,
                    phone = customer.phone,
                    email = customer.email,
                    address = customer.address,
                    expectedVersion = null
                )
            )
        )
    }

    suspend fun login(email: String, password: String) {
        val loginRequest = LoginRequest(email = email, password = password)
        val response = try {
            api.login(loginRequest)
        } catch (error: SocketTimeoutException) {
            syncLog("login timeout on first attempt, retrying once: ${error.message}")
            delay(1500)
            api.login(loginRequest)
        } catch (error: IOException) {
            syncLog("login io failure on first attempt, retrying once: ${error.message}")
            delay(1500)
            api.login(loginRequest)
        }
        clearLocalStateForFreshSession()
        sessionStore.setTokens(response.accessToken, response.refreshToken)
        sessionStore.cacheAuthenticatedSession(
            email = email.trim(),
            accessToken = response.accessToken,
            password = password
        )
        syncStateStore.clear()
        triggerSync()
    }

    suspend fun requestPasswordReset(email: String): String {
        val normalizedEmail = email.trim()
        val response = api.forgotPassword(ForgotPasswordRequest(normalizedEmail))
        if (!response.isSuccessful) {
            throw IllegalStateException(parseApiError(response).message ?: "Could not send reset code")
        }
        return response.body()?.message ?: "If the account exists, a reset code has been sent."
    }

    suspend fun completePasswordReset(email: String, otpCode: String, newPassword: String) {
        val response = api.completePasswordReset(
            CompletePasswordResetRequest(
                email = email.trim(),
                otpCode = otpCode.trim(),
                newPassword = newPassword
            )
        )
        if (!response.isSuccessful) {
            throw IllegalStateException(parseApiError(response).message ?: "Password reset failed")
        }
    }

    suspend fun processVoiceCommand(
        transcript: String,
        confirm: Boolean,
        confirmationToken: String?,
        reason: String?,
        pin: String?
    ): ProcessVoiceCommandResponse {
        val response = api.processVoiceCommand(
            ProcessVoiceCommandRequest(
                transcript,
                confirm,
                confirmationToken,
                reason,
                pin
            )
        )
        if (!response.isSuccessful) {
            // The fallback text is used when the parsed error has no message.
            throw IllegalStateException(parseApiError(response).message ?: "Voice command failed")
        }
        return response.body() ?: throw IllegalStateException("Voice API returned empty response")
    }

    suspend fun listVoiceLogsPage(
        limit: Int = 50,
        cursor: String? = null,
        status: String? = null,
        riskLevel: String? = null
    ): VoiceLogsPage {
        // The argument order differs from this function's parameters: status and riskLevel come
        // before cursor.
        val response = api.listVoiceLogs(limit, status, riskLevel, cursor, null)
        if (!response.isSuccessful) {
            throw IllegalStateException(parseApiError(response).message ?: "Unable to load voice logs")
        }
        // A successful response with no body gives an empty last page, so paging stops.
        val payload = response.body() ?: return VoiceLogsPage(emptyList(), false, null)
        return VoiceLogsPage(
            payload.items,
            payload.hasMore,
            payload.nextBefore
        )
    }

    suspend fun getEstimate(repairOrderId: String): EstimateResponse? {
        val response = api.getEstimate(repairOrderId)
        // Any HTTP error gives null, the same as a missing estimate. Network exceptions still
        // propagate.
        return if (response.isSuccessful) response.body() else null
    }

    suspend fun requestEstimate(repairOrderId: String, expectedVersion: Int, notes: String?) {
        val result = runCatching {
            api.requestEstimate(repairOrderId, EstimateRequest(expectedVersion, notes))
        }
        result.onSuccess { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException(parseApiError(response).message ?: "Unable to request estimate")
            }
            // This return exits the whole function, so only a failure that isOfflineSyncableError
            // accepts reaches the queueing below. The HTTP error thrown above is not caught by
            // runCatching, so server rejections are never queued.
            return
        }.onFailure { throwable ->
            if (!isOfflineSyncableError(throwable)) {
                // Any other failure is rethrown unchanged to the caller.
                throw throwable
            }
        }

        // Offline: queue the mutation for later sync
        val payload = GenericEstimatePayload(expectedVersion, notes, null)
        // The queued payload keeps expectedVersion, so the later sync sends the same version this
        // call would have sent.
        enqueueGenericMutation("ESTIMATE", repairOrderId, "REQUEST", estimatePayloadAdapter.toJson(payload))
    }

    suspend fun approveEstimate(repairOrderId: String, expectedVersion: Int, reason: String?) {
        val result = runCatching {
            api.approveEstimate(repairOrderId, EstimateDecisionRequest(expectedVersion, reason))
        }
        result.onSuccess { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException(parseApiError(response).message ?: "Unable to approve estimate")
            }
            return
        }.onFailure { throwable ->
            if (!isOfflineSyncableError(throwable)) {
                throw throwable
            }
        }

        // Approve and reject queue the reason with notes left null. Request queues notes with
        // reason null.
        val payload = GenericEstimatePayload(expectedVersion, null, reason)
        enqueueGenericMutation("ESTIMATE", repairOrderId, "APPROVE", estimatePayloadAdapter.toJson(payload))
    }

    suspend fun rejectEstimate(repairOrderId: String, expectedVersion: Int, reason: String?) {
        val result = runCatching {
            api.rejectEstimate(repairOrderId, EstimateDecisionRequest(expectedVersion, reason))
        }
        result.onSuccess { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException(parseApiError(response).message ?: "Unable to reject estimate")
            }
            return
        }.onFailure { throwable ->
            if (!isOfflineSyncableError(throwable)) {
                throw throwable
            }
        }

        val payload = GenericEstimatePayload(expectedVersion, null, reason)
        enqueueGenericMutation("ESTIMATE", repairOrderId, "REJECT", estimatePayloadAdapter.toJson(payload))
    }

    suspend fun listTimeLogs(repairOrderId: String): List<TimeLogResponse> {
        val response = api.listTimeLogs(repairOrderId)
        // HTTP errors show as no time logs rather than failing.
        if (!response.isSuccessful) return emptyList()
        return response.body().orEmpty()
    }

    // Time log and reminder operations call the API and fall back to the offline
    // mutation queue when the call fails with a syncable error.
    suspend fun startTimeLog(
        repairOrderId: String,
        mechanicId: String,
    ) {
        val result =
            runCatching {
                api.startTimeLog(repairOrderId, TimeLogStartRequest(mechanicId))
            }
        val throwable = result.exceptionOrNull()
        if (throwable == null) {
            val response = result.getOrThrow()
            // A response that arrived but failed is thrown, never queued; only an exception from
            // the call can reach the offline queue.
            if (!response.isSuccessful) {
                val parsed = parseApiError(response)
                // Falls back to a fixed message when the parsed error carries none.
                throw IllegalStateException(parsed.message ?: "Unable to start time log")
            }
            return
        }
        // Only failures of the call itself are queued for later sync.
        if (!isOfflineSyncableError(throwable)) {
            throw throwable
        }
        // Mechanic id is kept and log id left null, since a start has no log to refer to yet.
        val payload = GenericTimeLogPayload(repairOrderId, mechanicId, null)
        enqueueGenericMutation(
            entityType = MUTATION_TIME_LOG,
            entityId = UUID.randomUUID().toString(),
            operation = OP_START,
            payload = timeLogPayloadAdapter.toJson(payload),
        )
    }

    suspend fun stopTimeLog(
        repairOrderId: String,
        logId: String,
    ) {
        val result =
            runCatching {
                api.stopTimeLog(repairOrderId, TimeLogStopRequest(logId))
            }
        val throwable = result.exceptionOrNull()
        if (throwable == null) {
            val response = result.getOrThrow()
            if (!response.isSuccessful) {
                val parsed = parseApiError(response)
                throw IllegalStateException(parsed.message ?: "Unable to stop time log")
            }
            return
        }
        if (!isOfflineSyncableError(throwable)) {
            throw throwable
        }
        // Stop needs only the log id; mechanic id is left null.
        val payload = GenericTimeLogPayload(repairOrderId, null, logId)
        enqueueGenericMutation(
            entityType = MUTATION_TIME_LOG,
            entityId = logId,
            operation = OP_STOP,
            payload = timeLogPayloadAdapter.toJson(payload),
        )
    }

    suspend fun deleteTimeLog(
        repairOrderId: String,
        logId: String,
    ) {
        val result = runCatching { api.deleteTimeLog(repairOrderId, logId) }
        val throwable = result.exceptionOrNull()
        if (throwable == null) {
            val response = result.getOrThrow()
            if (!response.isSuccessful) {
                val parsed = parseApiError(response)
                throw IllegalStateException(parsed.message ?: "Unable to delete time log")
            }
            return
        }
        if (!isOfflineSyncableError(throwable)) {
            throw throwable
        }
        val payload = GenericTimeLogPayload(repairOrderId, null, logId)
        enqueueGenericMutation(
            entityType = MUTATION_TIME_LOG,
            entityId = logId,
            operation = OP_DELETE,
            payload = timeLogPayloadAdapter.toJson(payload),
        )
    }

    suspend fun listReminders(vehicleId: String): List<ReminderResponse> {
        // Unlike the mutations, a failing call is neither caught nor queued, so the exception
        // reaches the caller.
        val response = api.listReminders(vehicleId)
        return if (response.isSuccessful) {
            // A null body yields an empty list.
            response.body().orEmpty()
        } else {
            // A failed response also yields an empty list, the same result as having no reminders.
            emptyList()
        }
    }

    suspend fun createReminder(
        vehicleId: String,
        customerId: String,
        reminderDate: String,
        type: String,
        channel: String,
        notes: String?,
    ) {
        val result =
            runCatching {
                api.createReminder(
                    vehicleId,
                    CreateReminderRequest(customerId, reminderDate, type, channel, notes),
                )
            }
        val throwable = result.exceptionOrNull()
        if (throwable == null) {
            val response = result.getOrThrow()
            if (!response.isSuccessful) {
                val parsed = parseApiError(response)
                throw IllegalStateException(parsed.message ?: "Unable to create reminder")
            }
            return
        }
        if (!isOfflineSyncableError(throwable)) {
            throw throwable
        }
        val payload =
            GenericReminderPayload(vehicleId, customerId, reminderDate, type, channel, notes, null)
        enqueueGenericMutation(
            entityType = MUTATION_REMINDER,
            entityId = UUID.randomUUID().toString(),
            operation = OP_CREATE,
            payload = reminderPayloadAdapter.toJson(payload),
        )
    }

    suspend fun deleteReminder(vehicleId: String, reminderId: String) {
        // Only exceptions thrown by the call reach onFailure. A non-2xx response is handled in
        // onSuccess and is never queued.
        val result = runCatching { api.deleteReminder(vehicleId, reminderId) }
        result.onSuccess { response ->
            if (!response.isSuccessful) {
                val parsed = parseApiError(response)
                // This throw happens after runCatching, so onFailure never sees it and the delete
                // is not queued for replay.
                throw IllegalStateException(parsed.message ?: "Unable to delete reminder")
            }
        }.onFailure { throwable ->
            if (!isOfflineSyncableError(throwable)) {
                // Errors that offline sync cannot replay reach the caller unchanged.
                throw throwable
            }
            // Queue the delete so it is replayed once the device is back online
            enqueueGenericMutation(
                entityType = "REMINDER",
                entityId = reminderId,
                operation = "DELETE",
                payload = reminderPayloadAdapter.toJson(
                    GenericReminderPayload(vehicleId, "", "", "", null, null, reminderId)
                )
            )
        }
    }

    /**
     * Returns null on a non-2xx status or an empty body instead of throwing.
     */
    suspend fun getOwnerDashboard(): OwnerDashboardUi? {
        val resp = api.getOwnerDashboard()
        if (!resp.isSuccessful) return null
        val d = resp.body() ?: return null

        return OwnerDashboardUi(
            d.monthlyRevenue.map {
                // Amounts arrive as strings. A value that does not parse, such as "" or "n/a",
                // becomes 0.0 instead of failing the whole dashboard.
                OwnerMonthlyRevenueUi(it.month, it.totalPaid.toDoubleOrNull() ?: 0.0)
            },
            OwnerOutstandingAgingUi(
                d.outstandingAging.`0_7`.toDoubleOrNull() ?: 0.0,
                d.outstandingAging.`8_30`.toDoubleOrNull() ?: 0.0,
                d.outstandingAging.`31_60`.toDoubleOrNull() ?: 0.0,
                d.outstandingAging.`60_plus`.toDoubleOrNull() ?: 0.0
            ),
            d.paymentMethods.map {
                OwnerPaymentMethodUi(it.method, it.total.toDoubleOrNull() ?: 0.0)
            },
            d.topCustomers.map {
                OwnerTopCustomerUi(it.name, it.totalPaid.toDoubleOrNull() ?: 0.0)
            },
            d.mechanicLeaderboard.map {
                OwnerMechanicRowUi(it.name, it.completedCount)
            },
            d.repairProfitability.map {
                OwnerProfitRowUi(it.plateNumber, it.invoiceNumber, it.profit.toDoubleOrNull() ?: 0.0)
            }
        )
    }

    suspend fun getDashboardSummary(fromDate: String, toDate: String, page: Int = 1, limit: Int = 50): ReportSummaryUi {
        var resp = api.getDashboardSummary(fromDate, toDate, page, limit)
        if (!resp.isSuccessful) {
            val parsed = parseApiError(resp)
            // Older servers reject the page parameter; retry with the legacy endpoint
            val serverRejectsPageParam = resp.code() == 400 && parsed.message?.contains("property page should not exist", ignoreCase = true) == true
            // Retried at most once, and only for a 400 whose message names the page parameter. The
            // legacy call sends no page.
            if (serverRejectsPageParam) {
                resp = api.getDashboardSummaryLegacy(fromDate, toDate, limit)
            }
        }
        // Checked again so that a failed legacy retry, or any other error, surfaces with the
        // server's message.
        if (!resp.isSuccessful) {
            val parsed = parseApiError(resp)
            throw IllegalStateException(parsed.message ?: "Report unavailable (${resp.code()})")
        }
        val d = resp.body() ?: throw IllegalStateException("Report unavailable")
        // Without server pagination the result counts as one page. For example, 12 invoices with
        // limit 50 gives page 1, limit 50, total 12.
        val pag = d.pagination ?: DashboardSummaryPagination(1, limit, d.invoices.size)

        return ReportSummaryUi(
            d.range.fromDate,
            d.range.toDate,
            d.jobsFinished,
            d.totalBilled,
            pag.page,
            pag.limit,
            pag.total,
            d.invoices.map { inv ->
                ReportInvoiceUi(
                    inv.invoiceId,
                    inv.invoiceNumber,
                    inv.plateNumber,
                    inv.amount
                )
            }
        )
    }

    suspend fun exportRepairsCsv(): ByteArray {
        val resp = api.exportRepairsCsv()
        if (!resp.isSuccessful) throw IllegalStateException("Export repairs failed (${resp.code()})")
        // A success with no body yields an empty array, not an error. bytes() reads the whole
        // export into memory.
        val body = resp.body() ?: return ByteArray(0)
        return body.bytes()
    }

    suspend fun exportPaymentsCsv(): ByteArray {
        val resp = api.exportPaymentsCsv()
        if (!resp.isSuccessful) throw IllegalStateException("Export payments failed (${resp.code()})")
        val body = resp.body() ?: return ByteArray(0)
        return body.bytes()
    }

    suspend fun exportBundleJson(): ByteArray {
        val resp = api.exportBundleJson()
        if (!resp.isSuccessful) throw IllegalStateException("Export bundle failed (${resp.code()})")
        val body = resp.body() ?: return ByteArray(0)
        return body.bytes()
    }

    /**
     * Wraps the remote API with the local vehicle and invoice caches. An error response becomes an
     * IllegalStateException carrying the parsed server message, or a fixed fallback text when that
     * message is null.
     */
    suspend fun downloadInvoicePdf(invoiceId: String): ByteArray {
        val response = api.downloadInvoicePdf(invoiceId)
        if (!response.isSuccessful) {
            throw IllegalStateException("Download invoice PDF failed (${response.code()})")
        }
        // A successful response without a body yields an empty array, not an error.
        return response.body()?.bytes() ?: byteArrayOf()
    }

    suspend fun listInvoicesRemote(): List<InvoiceResponse> {
        val response = api.listInvoices()
        if (!response.isSuccessful) {
            val err = parseApiError(response)
            throw IllegalStateException(err.message ?: "Unable to load invoices")
        }
        return response.body().orEmpty()
    }

    suspend fun searchVehiclesByPlate(query: String): List<VehicleSearchOption> {
        val trimmed = query.trim()
        // A blank query returns nothing without calling the API or the local cache.
        if (trimmed.isBlank()) return emptyList()
        // Only a failed call falls back to the local cache; an error response is reported as is.
        val response = runCatching { api.searchVehicles(query = trimmed) }.getOrElse { failure ->
            if (!isOfflineSyncableError(failure)) throw failure
            // This return leaves the whole function from the inline lambda, skipping the response
            // checks below. Failures that are not offline-syncable were rethrown just above.
            return searchVehiclesByPlateLocal(trimmed)
        }
        if (!response.isSuccessful) {
            val err = parseApiError(response)
            throw IllegalStateException(err.message ?: "Unable to search vehicles")
        }
        return response.body().orEmpty().map { it.toVehicleSearchOption() }
    }

    suspend fun quickCreateVehicleByPlate(plateNumber: String): VehicleSearchOption {
        val trimmed = plateNumber.trim()
        // Only a failed call falls back to creating the vehicle locally.
        val response = runCatching {
            api.quickCreateVehicle(QuickCreateVehicleRequest(plateNumber = trimmed))
        }.getOrElse { failure ->
            if (!isOfflineSyncableError(failure)) throw failure
            return createLocalVehicleFromPlate(trimmed)
        }
        if (!response.isSuccessful) {
            val err = parseApiError(response)
            throw IllegalStateException(err.message ?: "Unable to create vehicle")
        }
        val vehicle = response.body() ?: throw IllegalStateException("Vehicle create returned empty response")
        val entity = VehicleEntity(
            id = vehicle.id,
            customerId = vehicle.customerId,
            make = vehicle.make,
            model = vehicle.model,
            year = vehicle.year,
            vin = vehicle.vin,
            plateNumber = vehicle.plateNumber,
            version = vehicle.version,
            updatedAt = parseServerTimestamp(vehicle.updatedAt)
        )
        // The server's copy, including its version and timestamp, is cached before it is returned.
        vehicleDao.upsert(entity)
        return VehicleSearchOption(
            id = entity.id,
            plateNumber = entity.plateNumber.orEmpty(),
            make = entity.make,
            model = entity.model
        )
    }

    suspend fun createDirectSaleInvoice(
        vehicleId: String,
        items: List<DirectSaleLineUi>
    ): InvoiceResponse {
        // Unlike the vehicle calls, this has no offline fallback, so a failed call propagates to
        // the caller.
        val response = api.createDirectSaleInvoice(
            CreateDirectSaleInvoiceRequest(
                vehicleId = vehicleId,
                items = items.map {
                    CreateDirectSaleInvoiceItemRequest(
                        partId = it.partId,
                        quantity = it.quantity.toDouble(),
                        unitPrice = it.unitPrice
                    )
                }
            )
        )
        if (!response.isSuccessful) {
            val err = parseApiError(response)
            throw IllegalStateException(err.message ?: "Unable to create direct sale")
        }
        val invoice = response.body() ?: throw IllegalStateException("Direct sale returned empty response")
        // The invoice is cached only after a successful response, keyed to the caller's vehicleId
        // rather than to any vehicle in the response.
        invoiceDao.upsert(
            invoiceEntityFromResponse(
                invoice = invoice,
                fallbackVehicleId = vehicleId
            )
        )
        return invoice
    }

    suspend fun getGarageProfileRemote(): GarageProfileResponse {
        val response = api.getGarageProfile()
        if (!response.isSuccessful) {
            val err = parseApiError(response)
            throw IllegalStateException(err.message ?: "Unable to load garage profile")
        }
        // A successful response with a null body is treated as a failure.
        return response.body() ?: throw IllegalStateException("Garage profile is empty")
    }

    suspend fun updateGarageProfileRemote(body: UpdateGarageProfileRequest): GarageProfileResponse {
        val response = api.updateGarageProfile(body)
        if (!response.isSuccessful) {
            val err = parseApiError(response)
            throw IllegalStateException(err.message ?: "Unable to update garage profile")
        }
        return response.body() ?: throw IllegalStateException("Garage profile is empty")
    }


    suspend fun getRepairPresetSuggestions(
        context: String,
        query: String?,
        make: String?,
        model: String?,
        locale: String?,
    ): PresetSuggestionsResponse {
        // Blank or whitespace-only inputs become null instead of empty strings, so the API sees
        // them as absent.
        val normalizedQuery = query?.trim()?.takeIf { it.isNotBlank() }
        val normalizedMake = make?.trim()?.takeIf { it.isNotBlank() }
        val normalizedModel = model?.trim()?.takeIf { it.isNotBlank() }
        val normalizedLocale = locale?.trim()?.takeIf { it.isNotBlank() }
        val res = api.getPresetSuggestions(context, normalizedQuery, normalizedMake, normalizedModel, normalizedLocale)
        if (!res.isSuccessful) {
            val parsed = parseApiError(res)
            throw IllegalStateException(parsed.message ?: "Unable to load preset suggestions")
        }
        // A successful response with no body is still treated as an error.
        return res.body() ?: throw IllegalStateException("Preset suggestions are empty")
    }

    suspend fun syncDirectoryDomain() {
        val domains = listOf("customers", "vehicles")
        val pulled = pullDomainsAndMergeBestEffort(domains, "directory")
        // A failed pull returns early, so queued local changes are not reapplied to rows that were
        // never refreshed.
        if (!pulled) return
        // Re-apply local changes that are still queued for upload on top of the pulled rows.
        val overlay = buildPendingDirectoryOverlay()
        // Within each table deletes run before upserts, so an id present in both lists ends up
        // stored.
        overlay.customerDeletes.forEach { customerDao.deleteById(it) }
        overlay.customerUpserts.forEach { customerDao.upsert(it) }
        overlay.vehicleDeletes.forEach { vehicleDao.deleteById(it) }
        overlay.vehicleUpserts.forEach { vehicleDao.upsert(it) }
    }

    suspend fun syncInventoryDomain() {
        val domains = listOf("parts", "inventoryTransactions")
        val pulled = pullDomainsAndMergeBestEffort(domains, "inventory")
        if (!pulled) return
        refreshInventoryCatalogFromApi()
    }

    private suspend fun refreshInventoryCatalogFromApi() {
        val overlay = buildPendingInventoryOverlay()
        val res = api.listParts()
        if (!res.isSuccessful) {
            val parsed = parseApiError(res)
            throw IllegalStateException(parsed.message ?: "Unable to refresh stock items (${res.code()})")
        }
        val apiItems = res.body().orEmpty()
        val apiPartIds = apiItems.map { it.id }.toSet()
        // Rows kept despite the server lacking them are queued creates plus any id with pending
        // stock operations.
        val pendingLocalIds = overlay.pendingPartCreates.map { it.localId }.toSet() + overlay.stockOps.keys
        apiItems.forEach { item ->
            val serverStock = item.currentStock ?: item.stockSnapshot?.currentStock ?: 0
            val serverAvg = item.avgCost ?: item.stockSnapshot?.avgCost
            // Queued stock operations are layered over the server figures before the row is
            // stored.
            val view = overlay.apply(item.id, serverStock, serverAvg)
            partDao.upsert(
                PartEntity(
                    id = item.id,
                    name = item.name,
                    sku = item.sku,
                    barcode = item.barcode,
                    unitCost = item.unitCost,
                    unitPrice = item.unitPrice,
                    minimumStock = item.minimumStock,
                    isActive = item.isActive,
                    currentStock = view.currentStock,
                    avgCost = view.avgCost,
                    updatedAt = parseServerTimestamp(item.updatedAt),
                )
            )
        }
        // Drop local rows the server no longer has, unless they still carry queued local work.
        val localParts = partDao.list()
        localParts.forEach { localPart ->
            val keepRow = apiPartIds.contains(localPart.id) || pendingLocalIds.contains(localPart.id)
            if (!keepRow) {
                partDao.deleteById(localPart.id)
            }
        }
        // Runs after pruning so queued creates are rewritten with their local fields.
        overlay.pendingPartCreates.forEach { create ->
            reflectLocalPartQueuedCreate(
                localId = create.localId,
                name = create.name,
                sku = create.sku,
                barcode = create.barcode,
                unitCost = create.unitCost,
                unitPrice = create.unitPrice,
                minimumStock = create.minimumStock,
                initialStock = create.initialStock,
            )
        }
    }

    suspend fun syncWorkshopDomain() {
        val domains = listOf("repairOrders", "repairOrderItems", "invoices", "payments")
        val pulled = pullDomainsAndMergeBestEffort(domains, "workshop")
        if (!pulled) return
        // Invoice healing runs only after a successful pull.
        healRepairInvoicesFromServer()
    }

    // Pulls the server's invoices for invoiced, delivered or closed repair orders and stores them,
    // resolving any pending invoice and payment sync entries for them.
    private suspend fun healRepairInvoicesFromServer() {
        // Status matching ignores case.
        val repairIds = repairOrderDao.list()
            .filter { it.status.uppercase() in setOf("INVOICED", "DELIVERED", "CLOSED") }
            .map { it.id }
            .toSet()
        // With no eligible orders, the server is never called.
        if (repairIds.isEmpty()) return

        // A thrown call or an unsuccessful response ends the pass quietly, leaving local invoices
        // and sync entries unchanged.
        val response = runCatching { api.listInvoices() }.getOrNull() ?: return
        if (!response.isSuccessful) return

        // Every row written in this pass shares one timestamp.
        val now = System.currentTimeMillis()
        response.body().orEmpty()
            .filter { it.repairOrderId in repairIds }
            .forEach { invoice ->
                invoiceDao.upsert(invoiceEntityFromResponse(invoice, updatedAt = now))
                // Sent sync entries are resolved only after the server copy has been stored.
                invoiceSyncDao.resolveSentForInvoice(invoice.id, now)
                paymentSyncDao.resolveSentForInvoice(invoice.id, now)
            }
    }

    // Creates and finalizes an invoice for a repair order, falling back to a queued local invoice
    // when the server cannot be reached or the error allows a later retry.
    suspend fun createInvoiceForRepair(repairOrderId: String): InvoiceResponse {
        // Each pre-sync step is best-effort, and a failure here is swallowed. The unresolved
        // records read below decide which path to take.
        runCatching { healRepairOrderItemSyncState(repairOrderId) }
        runCatching { syncRepairItemMutationsForRepairNow(repairOrderId) }
        runCatching { reconcileResolvedRepairOrderItemSync(repairOrderId) }
        // Only when every item change is resolved is the invoice created online. Otherwise it is
        // either refused or queued.
        val unresolved = unresolvedRepairOrderItemSyncRecords(repairOrderId)
        if (unresolved.isEmpty()) {
            val createResult = api.runCatching { createInvoice(CreateInvoiceRequest(repairOrderId)) }
            createResult.onFailure { throwable ->
                if (!isOfflineSyncableError(throwable)) throw throwable
                enqueueCreateAndFinalizeInvoiceForRepair(repairOrderId)
                return queueLocalInvoiceForRepair(repairOrderId)
            }
            val createResponse = createResult.getOrThrow()

            if (!createResponse.isSuccessful) {
                val parsedCreateError = parseApiError(createResponse)
                if (!shouldQueueInvoiceFallback(createResponse.code(), parsedCreateError.code)) {
                    throw IllegalStateException(parsedCreateError.message ?: "Unable to create invoice")
                }
                enqueueCreateAndFinalizeInvoiceForRepair(repairOrderId)
                return queueLocalInvoiceForRepair(repairOrderId)
            }

            val created = createResponse.body() ?: error("Create invoice returned empty response")
            val finalizeResult = api.runCatching {
                finalizeInvoice(
                    created.id,
                    FinalizeInvoiceRequest(created.version, UUID.randomUUID().toString()),
                )
            }
            finalizeResult.onFailure { throwable ->
                if (!isOfflineSyncableError(throwable)) throw throwable
                // The invoice already exists on the server, so only the finalize is queued.
                // Queueing create again would produce a second invoice.
                enqueueFinalizeInvoice(created.id, created.version)
                // The local copy is recorded one version past the created invoice, while the
                // queued finalize carries created.version.
                return queueLocalInvoiceForRepair(repairOrderId, invoiceId = created.id, version = created.version + 1)
            }
            val finalizeResponse = finalizeResult.getOrThrow()

            if (!finalizeResponse.isSuccessful) {
                val parsedFinalizeError = parseApiError(finalizeResponse)
                if (!shouldQueueInvoiceFallback(finalizeResponse.code(), parsedFinalizeError.code)) {
                    throw IllegalStateException(parsedFinalizeError.message ?: "Unable to finalize invoice")
                }
                enqueueFinalizeInvoice(created.id, created.version)
                return queueLocalInvoiceForRepair(repairOrderId, invoiceId = created.id, version = created.version + 1)
            }

            val finalized = finalizeResponse.body() ?: error("Finalize invoice returned empty response")
            invoiceDao.upsert(
                invoiceEntityFromResponse(
                    finalized,
                    repairOrderId,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            // The repair order id from the server is preferred, and the argument is used when the
            // response has none.
            reflectLocalRepairStatus(finalized.repairOrderId ?: repairOrderId, "INVOICED")
            return finalized
        }

        // A hard conflict blocks invoicing. Softer pending records still allow a queued invoice
        // below.
        if (unresolved.any { isHardSyncConflict(it.syncStatus, it.lastErrorCode) }) {
            throw IllegalStateException("Some work item changes need attention before invoice. Refresh the job and resolve the sync issue, then try again.")
        }

        // Item changes are still pending but not conflicting, so the whole create-and-finalize is
        // queued behind them.
        enqueueCreateAndFinalizeInvoiceForRepair(repairOrderId)
        return queueLocalInvoiceForRepair(repairOrderId)
    }

    fun logout() {
        sessionStore.clear()
        syncStateStore.clear()
    }

    suspend fun createVehicleLocal(vehicle: VehicleEntity) {
        vehicleDao.upsert(vehicle)
        val payload = GenericVehiclePayload(vehicle.id, vehicle.customerId, vehicle.make, vehicle.model, vehicle.year, vehicle.vin, vehicle.plateNumber, null)
        // The row is upserted before the mutation is queued.
        enqueueGenericMutation("VEHICLE", vehicle.id, "CREATE", vehiclePayloadAdapter.toJson(payload))
    }

    suspend fun updateCustomerLocal(customerId: String, name: String? = null, phone: String? = null, email: String? = null, address: String? = null) {
        // Returns silently when no customer has this id.
        val old = customerDao.list().firstOrNull { it.id == customerId } ?: return
        // A null argument keeps the stored value, so this cannot clear a field. Each call bumps
        // version by one, e.g. 3 becomes 4.
        customerDao.upsert(old.copy(name = name ?: old.name, phone = phone ?: old.phone, email = email ?: old.email, address = address ?: old.address, version = old.version + 1, updatedAt = System.currentTimeMillis()))
    }

    suspend fun updateVehicleLocal(vehicleId: String, customerId: String? = null, make: String? = null, model: String? = null, year: Int? = null, vin: String? = null, plateNumber: String? = null) {
        val old = vehicleDao.findById(vehicleId) ?: return
        vehicleDao.upsert(old.copy(customerId = customerId ?: old.customerId, make = make ?: old.make, model = model ?: old.model, year = year ?: old.year, vin = vin ?: old.vin, plateNumber = plateNumber ?: old.plateNumber, version = old.version + 1, updatedAt = System.currentTimeMillis()))
    }

    private suspend fun restoreCustomerLocal(previous: CustomerEntity?, customerId: String?) {
        // A null previous means there was no row before, so the row is deleted by id instead. If
        // both are null, nothing happens.
        if (previous != null) customerDao.upsert(previous) else customerId?.let { customerDao.deleteById(it) }
    }

    private suspend fun restoreVehicleLocal(previous: VehicleEntity) {
        vehicleDao.upsert(previous)
    }

    /**
     * Applies the profile changes to the local vehicle and its customer, then sends them to the API.
     * Offline-type failures queue the change for a later sync; any other failure restores the local
     * rows and is rethrown.
     */
    suspend fun enrichVehicleProfile(
        vehicleId: String,
        expectedVehicleVersion: Int,
        customerId: String?,
        ownerName: String?,
        ownerPhone: String?,
        make: String?,
        model: String?,
        year: Int?,
        vin: String?,
        plateNumber: String?
    ) {
        val vehicle = vehicleDao.findById(vehicleId) ?: error("Vehicle not found locally")
        val existingCustomer = vehicle.customerId?.let { linkedCustomerId ->
            customerDao.list().firstOrNull { it.id == linkedCustomerId }
        }
        val now = System.currentTimeMillis()
        // Blank or whitespace-only input becomes null, and null means "keep the stored value" in
        // the copies below.
        val cleanName = ownerName?.trim().orEmpty().ifBlank { null }
        val cleanPhone = ownerPhone?.trim().orEmpty().ifBlank { null }
        val cleanMake = make?.trim().orEmpty().ifBlank { null }
        val cleanModel = model?.trim().orEmpty().ifBlank { null }
        val cleanVin = vin?.trim().orEmpty().ifBlank { null }
        // The plate is normalized before it is compared with the stored plate, so a differently
        // formatted but equal plate is not sent as a change.
        val cleanPlate = plateNumber?.trim().orEmpty().ifBlank { null }?.let(::normalizeBdPlate)
        // A customer already linked to the vehicle wins. The customerId argument is used only when
        // the vehicle has none.
        val resolvedCustomerId = vehicle.customerId ?: customerId

        // These snapshots are taken before any upsert so the restore calls can put back the
        // pre-edit rows. previousCustomer is null when the customer row is created below.
        val previousVehicle = vehicle.copy()
        val previousCustomer = existingCustomer?.copy()
        // The same id goes on the API request and the outbox event, so both refer to one change.
        val eventId = UUID.randomUUID().toString()
        val payload = GenericVehicleProfilePayload(
            customerId = resolvedCustomerId,
            ownerName = cleanName,
            ownerPhone = cleanPhone,
            make = cleanMake,
            model = cleanModel,
            year = year,
            vin = cleanVin,
            expectedVehicleVersion = expectedVehicleVersion
        )

        // The customer row is touched only with an id and at least a name or phone. A new customer
        // given only a phone gets an empty name.
        if (resolvedCustomerId != null && (cleanName != null || cleanPhone != null)) {
            if (existingCustomer == null) {
                customerDao.upsert(
                    CustomerEntity(
                        id = resolvedCustomerId,
                        name = cleanName.orEmpty(),
                        phone = cleanPhone,
                        email = null,
                        address = null,
                        version = 1,
                        updatedAt = now
                    )
                )
            } else {
                customerDao.upsert(
                    existingCustomer.copy(
                        name = cleanName ?: existingCustomer.name,
                        phone = cleanPhone ?: existingCustomer.phone,
                        version = existingCustomer.version + 1,
                        updatedAt = now
                    )
                )
            }
        }

        vehicleDao.upsert(
            vehicle.copy(
                customerId = resolvedCustomerId,
                make = cleanMake ?: vehicle.make,
                model = cleanModel ?: vehicle.model,
                year = year ?: vehicle.year,
                vin = cleanVin ?: vehicle.vin,
                plateNumber = cleanPlate ?: vehicle.plateNumber,
                version = vehicle.version + 1,
                updatedAt = now
            )
        )

        // The local rows are already written at this point, so the UI shows the change before the
        // server confirms it.
        runCatching {
            api.enrichVehicleProfile(
                vehicleId,
                EnrichVehicleProfileRequest(
                    expectedVehicleVersion = expectedVehicleVersion,
                    customerId = resolvedCustomerId,
                    ownerName = cleanName,
                    ownerPhone = cleanPhone,
                    make = cleanMake,
                    model = cleanModel,
                    year = year,
                    vin = cleanVin,
                    clientMutationId = eventId
                )
            )
        }.onSuccess { response ->
            if (!response.isSuccessful) {
                restoreVehicleLocal(previousVehicle)
                restoreCustomerLocal(previousCustomer, resolvedCustomerId)
                // Thrown from inside onSuccess, so onFailure never sees it. The caller gets this
                // error after the local rows are restored.
                error(parseApiError(response).message ?: "Unable to enrich vehicle profile")
            }
            // The enrich request carries no plate, so a plate change goes out as a separate vehicle
            // update, based on the version that the enrich produced.
            if (cleanPlate != null && cleanPlate != vehicle.plateNumber) {
                enqueueVehicleUpdate(
                    vehicleId,
                    resolvedCustomerId,
                    null,
                    null,
                    null,
                    null,
                    cleanPlate,
                    response.body()?.vehicle?.version ?: (expectedVehicleVersion + 1)
                )
            }
            val updatedEvent = VehicleUpdatedEventPayload(
                vehicleId = vehicleId,
                plateNumber = cleanPlate ?: vehicle.plateNumber,
                customerId = resolvedCustomerId ?: vehicle.customerId,
                make = cleanMake ?: vehicle.make,
                model = cleanModel ?: vehicle.model,
                year = year ?: vehicle.year,
                vin = cleanVin ?: vehicle.vin,
                ownerName = cleanName,
                ownerPhone = cleanPhone
            )
            enqueueVehicleEventOutbox(
                id = eventId,
                vehicleId = vehicleId,
                eventType = "VEHICLE_PROFILE_UPDATED",
                sourceType = "VEHICLE",
                sourceEntityId = vehicleId,
                payload = vehicleEventPayloadAdapter.toJson(updatedEvent)
            )
            triggerSync()
            // This return leaves enrichVehicleProfile itself, because onSuccess is inline. Without
            // it, a successful call would also fall through and queue the offline mutation below.
            return
        }.onFailure { throwable ->
            if (!isOfflineSyncableError(throwable)) {
                restoreVehicleLocal(previousVehicle)
                restoreCustomerLocal(previousCustomer, resolvedCustomerId)
                throw throwable
            }
        }

        enqueueGenericMutation(
            entityType = "VEHICLE_PROFILE",
            entityId = vehicleId,
            operation = "ENRICH",
            payload = vehicleProfilePayloadAdapter.toJson(payload)
        )
        // The offline path queues the plate update too, after the profile mutation, as the online
        // path does.
        if (cleanPlate != null && cleanPlate != vehicle.plateNumber) {
            enqueueVehicleUpdate(
                vehicleId,
                resolvedCustomerId,
                null,
                null,
                null,
                null,
                cleanPlate,
                expectedVehicleVersion
            )
        }
    }

    suspend fun createRepairOrderLocal(order: RepairOrderEntity) {
        repairOrderDao.upsert(order)
        // The payload carries diagnosis issues decoded from the stored JSON string rather than the
        // raw string. Its final field is always null on create.
        enqueueGenericMutation(
            entityType = "REPAIR_ORDER",
            entityId = order.id,
            operation = "CREATE",
            payload = repairOrderPayloadAdapter.toJson(
                GenericRepairOrderPayload(
                    order.id,
                    order.vehicleId,
                    order.complaint,
                    decodeDiagnosisIssuesJson(order.diagnosisIssuesJson),
                    order.priority,
                    order.mileage,
                    order.checkInBodyCondition,
                    order.checkInColor,
                    order.checkInNotes,
                    order.assignedTo,
                    null,
                ),
            ),
        )
    }

    suspend fun updateRepairOrderLocal(
        repairOrderId: String,
        complaint: String? = null,
        diagnosisIssuesJson: String? = null,
        mileage: Int? = null,
        checkInBodyCondition: String? = null,
        checkInColor: String? = null,
        checkInNotes: String? = null,
        assignedTo: String? = null,
    ) {
        // Runs before any write, and its returned row is the base that the merge below copies
        // from.
        val current = requireRepairOrderWorkEditable(repairOrderId)
        // A null argument keeps the stored value, so this method can never clear a field to null.
        // Only updatedAt always changes.
        repairOrderDao.upsert(
            current.copy(
                complaint = complaint ?: current.complaint,
                diagnosisIssuesJson = diagnosisIssuesJson ?: current.diagnosisIssuesJson,
                mileage = mileage ?: current.mileage,
                checkInBodyCondition = checkInBodyCondition ?: current.checkInBodyCondition,
                checkInColor = checkInColor ?: current.checkInColor,
                checkInNotes = checkInNotes ?: current.checkInNotes,
                assignedTo = assignedTo ?: current.assignedTo,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun createRepairOrderItemLocal(item: RepairOrderItemEntity) {
        requireRepairOrderWorkEditable(item.repairOrderId)
        repairOrderItemDao.upsert(item)
        // The parent order takes the item's own updatedAt. If the order row is missing, that step
        // is skipped without error.
        repairOrderDao.findById(item.repairOrderId)?.let { order ->
            repairOrderDao.upsert(order.copy(updatedAt = item.updatedAt))
        }
        // Totals are recomputed after the item write so that they include it.
        reflectLocalInvoiceTotalsForRepair(item.repairOrderId)
    }

    suspend fun updateRepairOrderItemLocal(item: RepairOrderItemEntity) {
        requireRepairOrderWorkEditable(item.repairOrderId)
        repairOrderItemDao.upsert(item)
        repairOrderDao.findById(item.repairOrderId)?.let { order ->
            repairOrderDao.upsert(order.copy(updatedAt = item.updatedAt))
        }
        reflectLocalInvoiceTotalsForRepair(item.repairOrderId)
    }

    suspend fun findLocalRepairOrderItem(itemId: String): RepairOrderItemEntity? {
        return repairOrderItemDao.findById(itemId)
    }

    suspend fun deleteRepairOrderItemLocal(itemId: String) {
        // An unknown item id returns before the editability check, with nothing changed.
        val current = repairOrderItemDao.findById(itemId) ?: return
        requireRepairOrderWorkEditable(current.repairOrderId)
        repairOrderItemDao.deleteById(itemId)
        // Once the item is deleted there is no item timestamp to copy, so the current time is
        // used.
        repairOrderDao.findById(current.repairOrderId)?.let { order ->
            repairOrderDao.upsert(order.copy(updatedAt = System.currentTimeMillis()))
        }
        reflectLocalInvoiceTotalsForRepair(current.repairOrderId)
    }


    private suspend fun reflectLocalInvoiceTotalsForRepair(repairOrderId: String) {
        // Without an invoice for this repair order, nothing is recalculated.
        val invoice = invoiceDao.findLatestByRepairOrderId(repairOrderId) ?: return
        val result = repairOrderItemDao.listByRepairOrder(repairOrderId)
        // A price that does not parse counts as zero; items "10.50", "abc" and "4.5" give a total
        // of 15.0.
        val total = result.fold(0.0) { acc, it -> acc + (it.totalPrice.toDoubleOrNull() ?: 0.0) }
        val paid = invoice.paidAmount.toDoubleOrNull() ?: 0.0
        val nextStatus = when {
            // PAID needs a positive total, so an invoice with nothing billed and nothing paid
            // stays UNPAID, while any payment against a zero total gives PARTIAL.
            paid >= total && total > 0.0 -> "PAID"
            paid > 0.0 -> "PARTIAL"
            else -> "UNPAID"
        }
        // The total is stored without trailing zeros (15.0 becomes "15"), and the version is
        // bumped on every recalculation, even when nothing changed.
        invoiceDao.upsert(
            invoice.copy(
                totalAmount = BigDecimal(total.toString()).stripTrailingZeros().toPlainString(),
                status = nextStatus,
                version = invoice.version + 1,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }
    suspend fun syncCustomer(customer: CustomerEntity) {
        val response = api.createCustomer(CreateCustomerRequest(customer.id, normalizeCustomerName(customer.name), customer.phone, customer.email, customer.address))
        // A failed response throws, using the server's error message when one is present.
        if (!response.isSuccessful) throw IllegalStateException(parseApiError(response).message ?: "Unable to sync customer")
    }

    suspend fun syncVehicle(vehicle: VehicleEntity) {
        val response = api.createVehicle(
            CreateVehicleRequest(
                id = vehicle.id,
                customerId = vehicle.customerId,
                make = normalizeVehicleMake(vehicle.make),
                model = normalizeVehicleModel(vehicle.model),
                year = vehicle.year,
                vin = vehicle.vin,
                plateNumber = vehicle.plateNumber,
            ),
        )
        if (!response.isSuccessful) throw IllegalStateException(parseApiError(response).message ?: "Unable to sync vehicle")
    }

    suspend fun syncRepairOrder(order: RepairOrderEntity) {
        val response = api.createRepairOrder(
            CreateRepairOrderRequest(
                id = order.id,
                vehicleId = order.vehicleId,
                complaint = order.complaint,
                diagnosisIssues = decodeDiagnosisIssuesJson(order.diagnosisIssuesJson),
                priority = order.priority,
                status = order.status,
                mileage = order.mileage,
                assignedTo = order.assignedTo,
            ),
        )
        if (!response.isSuccessful) throw IllegalStateException(parseApiError(response).message ?: "Unable to sync repair order")
    }

    suspend fun loadRepairOrderTransitions(repairOrderId: String): List<RepairOrderTransitionOption> {
        val response = api.getRepairOrderTransitions(repairOrderId)
        // On an error response, local rows are left untouched and no transitions are offered.
        if (!response.isSuccessful) return emptyList()
        val body = response.body()
        if (body != null) {
            val now = System.currentTimeMillis()
            // The server status and version replace the local ones; if there is no local row,
            // nothing is written.
            repairOrderDao.findById(repairOrderId)?.let { local ->
                repairOrderDao.upsert(
                    local.copy(
                        status = body.currentStatus,
                        version = body.version,
                        updatedAt = now,
                    ),
                )
            }

            // A pending status change that the server state already covers is no longer needed.
            repairOrderSyncDao.findByRepairOrderId(repairOrderId)?.let { activeRow ->
                val isActiveSyncState = activeRow.syncStatus in setOf("PENDING", "IN_FLIGHT", "FAILED", "CONFLICT", "DEAD")
                val alreadySatisfied = statusAlreadySatisfied(body.currentStatus, activeRow.toStatus)
                val canResolveByCurrentState = alreadySatisfied ||
                    isObsoleteDueLaterCloseTransition(body.currentStatus, activeRow.toStatus, body.transitions)
                // Only rows still in one of the listed sync states are resolved; rows in any other
                // state are left as they are.
                if (isActiveSyncState && canResolveByCurrentState) {
                    // The server version is recorded when the rows are resolved.
                    repairOrderSyncDao.resolveActiveForRepairOrder(repairOrderId, body.version, now)
                    syncLog("resolved obsolete repair status row from authoritative state: repair=$repairOrderId current=${body.currentStatus} target=${activeRow.toStatus}")
                }
            }
        }
        // A success with a null body also returns an empty list.
        return response.body()?.transitions ?: emptyList()
    }

    // True when the current status is the target status or a later stage of it.
    private fun statusAlreadySatisfied(currentStatus: String?, targetStatus: String?): Boolean {
        val current = currentStatus?.uppercase()
        val target = targetStatus?.uppercase()
        // An unknown status on either side never counts as satisfied, so the row is kept.
        if (current == null || target == null) return false
        if (current == target) return true
        // WAITING_PARTS meets an IN_PROGRESS target but not the reverse; CANCELLED and unlisted
        // targets match only themselves or nothing.
        return when (target) {
            "COMPLETED" -> current in setOf("COMPLETED", "INVOICED", "DELIVERED", "CLOSED")
            "INVOICED" -> current in setOf("INVOICED", "DELIVERED", "CLOSED")
            "DELIVERED" -> current in setOf("DELIVERED", "CLOSED")
            "CLOSED" -> current == "CLOSED"
            "IN_PROGRESS" -> current in setOf("IN_PROGRESS", "WAITING_PARTS", "COMPLETED", "INVOICED", "DELIVERED", "CLOSED")
            "WAITING_PARTS" -> current == "WAITING_PARTS"
            "CANCELLED" -> current == "CANCELLED"
            "DRAFT", "CREATED" -> current in setOf("DRAFT", "CREATED", "IN_PROGRESS", "WAITING_PARTS", "COMPLETED", "INVOICED", "DELIVERED", "CLOSED")
            else -> false
        }
    }

    private fun isObsoleteDueLaterCloseTransition(
        currentStatus: String?,
        targetStatus: String?,
        transitions: List<RepairOrderTransitionOption>
    ): Boolean {
        // A null status on either side never counts as obsolete. Uppercasing with Locale.ROOT
        // keeps the comparison the same under any device locale.
        val current = currentStatus?.uppercase(Locale.ROOT) ?: return false
        val target = targetStatus?.uppercase(Locale.ROOT) ?: return false
        // A close after delivery is not treated as obsolete.
        if (current == "DELIVERED" && target == "CLOSED") return false
        return false
    }

    suspend fun listRbacUsers(): List<RbacUserResponse> {
        val response = api.listRbacUsers()
        // Any non-success response gives an empty list, so callers see a failed call the same as
        // having no users.
        if (!response.isSuccessful) return emptyList()
        return response.body()?.items.orEmpty()
    }

    suspend fun listRbacRoles(): List<RbacRoleResponse> {
        val response = api.listRbacRoles()
        if (!response.isSuccessful) return emptyList()
        // A success with no body also yields an empty list.
        return response.body().orEmpty()
    }

    // Failures that can be synced later are queued as offline mutations;
    // an unsuccessful server response is reported as an error.
    suspend fun setRbacUserActive(userId: String, isActive: Boolean) {
        // Only the API call sits inside runCatching. The IllegalStateException thrown from
        // onSuccess leaves fold directly and is never queued offline.
        runCatching {
            api.setRbacUserActive(userId = userId, body = SetUserActiveRequest(isActive))
        }.fold(
            onSuccess = { response ->
                if (!response.isSuccessful) {
                    // The fixed text is used only when the parsed error carries no message.
                    val message = parseApiError(response).message ?: "Failed to update user status"
                    throw IllegalStateException(message)
                }
            },
            onFailure = { throwable ->
                if (!isOfflineSyncableError(throwable)) throw throwable
                enqueueGenericMutation(
                    entityType = "RBAC_USER",
                    entityId = userId,
                    operation = "SET_ACTIVE",
                    payload = rbacUserPayloadAdapter.toJson(GenericRbacUserPayload(isActive, null))
                )
            }
        )
    }

    suspend fun assignRbacUserRole(userId: String, roleId: String) {
        runCatching {
            api.assignRbacUserRole(userId = userId, body = AssignRoleRequest(roleId))
        }.fold(
            onSuccess = { response ->
                if (!response.isSuccessful) {
                    val message = parseApiError(response).message ?: "Failed to assign role"
                    throw IllegalStateException(message)
                }
            },
            onFailure = { throwable ->
                if (!isOfflineSyncableError(throwable)) throw throwable
                enqueueGenericMutation(
                    entityType = "RBAC_USER",
                    entityId = userId,
                    operation = "ASSIGN_ROLE",
                    payload = rbacUserPayloadAdapter.toJson(GenericRbacUserPayload(null, roleId))
                )
            }
        )
    }

    /**
     * Assign and revoke queue the same payload shape (null isActive, roleId set), so only the
     * operation name tells them apart.
     */
    suspend fun revokeRbacUserRole(userId: String, roleId: String) {
        runCatching {
            api.revokeRbacUserRole(userId = userId, roleId = roleId)
        }.fold(
            onSuccess = { response ->
                if (!response.isSuccessful) {
                    val message = parseApiError(response).message ?: "Failed to revoke role"
                    throw IllegalStateException(message)
                }
            },
            onFailure = { throwable ->
                if (!isOfflineSyncableError(throwable)) throw throwable
                enqueueGenericMutation(
                    entityType = "RBAC_USER",
                    entityId = userId,
                    operation = "REVOKE_ROLE",
                    payload = rbacUserPayloadAdapter.toJson(GenericRbacUserPayload(null, roleId))
                )
            }
        )
    }

    suspend fun listAssignableMechanics(): List<RbacUserResponse> {
        // Inactive users are dropped first. Either permission alone makes a user assignable.
        return listRbacUsers()
            .filter { it.isActive }
            .filter { user ->
                user.permissions.any {
                    it == "repair.change_state" || it == "repair.update"
                }
            }
    }

    suspend fun assignRepairMechanic(
        repairOrderId: String,
        expectedVersion: Int,
        mechanicUserId: String
    ) {
        // Only mechanicUserId and expectedVersion are set; the five leading fields go as null.
        // With no runCatching here, network errors reach the caller instead of being queued.
        val response = api.updateRepairOrder(
            id = repairOrderId,
            body = UpdateRepairOrderRequest(
                null, null, null, null, null,
                mechanicUserId,
                expectedVersion
            )
        )
        if (!response.isSuccessful) {
            val message = parseApiError(response).message ?: "Failed to assign mechanic"
            throw IllegalStateException(message)
        }
    }


    suspend fun enqueueFinalizeInvoice(invoiceId: String, expectedVersion: Int) {
        val now = System.currentTimeMillis()
        // Each enqueue gets a fresh clientMutationId.
        invoiceSyncDao.upsert(
            InvoiceSyncEntity(
                invoiceId = invoiceId,
                operation = "FINALIZE",
                expectedVersion = expectedVersion,
                clientMutationId = UUID.randomUUID().toString(),
                reason = null,
                syncStatus = "PENDING",
                lastErrorCode = null,
                nextAttemptAt = null,
                createdAt = now,
                updatedAt = now,
            )
        )
        syncLog("enqueue invoice mutation: FINALIZE invoice=$invoiceId")
        reflectLocalInvoiceFinalized(invoiceId)
        triggerSync()
    }

    suspend fun enqueueVoidInvoice(invoiceId: String, expectedVersion: Int, reason: String?) {
        val now = System.currentTimeMillis()
        invoiceSyncDao.upsert(
            InvoiceSyncEntity(
                invoiceId = invoiceId,
                operation = "VOID",
                expectedVersion = expectedVersion,
                clientMutationId = UUID.randomUUID().toString(),
                reason = reason,
                syncStatus = "PENDING",
                lastErrorCode = null,
                nextAttemptAt = null,
                createdAt = now,
                updatedAt = now,
            )
        )
        syncLog("enqueue invoice mutation: VOID invoice=$invoiceId")
        triggerSync()
    }

    suspend fun enqueueWaiveInvoice(invoiceId: String, expectedVersion: Int, amount: Double, reason: String?) {
        val now = System.currentTimeMillis()
        invoiceSyncDao.upsert(
            InvoiceSyncEntity(
                invoiceId = invoiceId,
                operation = "WAIVE",
                expectedVersion = expectedVersion,
                amount = amount,
                clientMutationId = UUID.randomUUID().toString(),
                reason = reason,
                syncStatus = "PENDING",
                lastErrorCode = null,
                nextAttemptAt = null,
                createdAt = now,
                updatedAt = now,
            )
        )
        syncLog("enqueue invoice mutation: WAIVE invoice=$invoiceId amount=$amount")
        triggerSync()
    }

    suspend fun enqueueCreatePayment(
        invoiceId: String,
        amount: Double,
        method: String,
        referenceNumber: String,
        expectedVersion: Int,
    ): String {
        require(amount > 0.0) { "Payment amount must be greater than zero" }
        val invoice = invoiceDao.findById(invoiceId)
        // When the invoice is not stored locally, the due-amount checks are skipped and only
        // amount > 0 applies.
        if (invoice != null) {
            // An unparseable amount counts as 0. A bad total therefore gives due 0, and the
            // payment is rejected as already paid.
            val total = invoice.totalAmount.toDoubleOrNull() ?: 0.0
            val paid = invoice.paidAmount.toDoubleOrNull() ?: 0.0
            // Overpayment is clamped to zero. For example, total 100 and paid 120 give due 0, not
            // -20.
            val due = (total - paid).coerceAtLeast(0.0)
            // Small tolerance for floating-point comparison of amounts.
            require(due > 0.0001) { "Invoice is already paid" }
            // With total "100" and paid "40", due is 60. A payment of 60.00005 passes; 60.001
            // fails.
            require(amount <= due + 0.0001) { "Payment amount cannot exceed due amount" }
        }

        // Deduplication runs before any new ids are made. The same invoice, amount, method and
        // reference returns the existing queued row's localId instead of adding a second payment.
        val duplicate = paymentSyncDao.findActiveDuplicate(invoiceId, amount, method, referenceNumber)
        if (duplicate != null) {
            syncLog("payment mutation deduped: invoice=$invoiceId amount=$amount")
            // Sync is still triggered on a dedupe, so the existing pending row gets another push.
            triggerSync()
            return duplicate.localId
        }

        val now = System.currentTimeMillis()
        val localId = UUID.randomUUID().toString()
        val clientMutationId = UUID.randomUUID().toString()
        paymentSyncDao.upsert(
            PaymentSyncEntity(
                localId = localId,
                invoiceId = invoiceId,
                amount = amount,
                method = method,
                referenceNumber = referenceNumber,
                expectedVersion = expectedVersion,
                clientMutationId = clientMutationId,
                syncStatus = "PENDING",
                lastErrorCode = null,
                createdAt = now,
                updatedAt = now,
            )
        )
        // The row is persisted first, then reflected locally, then synced, so the sync can already
        // see it.
        reflectLocalPaymentQueued(invoiceId, amount, clientMutationId, now)
        syncLog("enqueue payment mutation: invoice=$invoiceId amount=$amount")
        triggerSync()
        return localId
    }

    /**
     * Runs the financial mutation sync up to three times and throws unless the queued payment
     * was synced or can be left to the background sync.
     */
    suspend fun confirmQueuedPaymentOrThrow(localId: String) {
        // These codes, along with the transport and auth codes, leave the payment deferred rather
        // than failed. Any other error code fails it.
        val retryableCodes = setOf(
            "REFRESHED_VERSION",
            "RETRY_FINALIZE_INVOICE",
            "FINANCIAL_LOCKED",
            "DEPENDENCY_PENDING"
        ) + RETRYABLE_SYNC_ERROR_CODES
        var outcome = MutationSyncOutcome.DEFERRED
        repeat(3) { attempt ->
            outcome = syncRunMutex.withLock {
                syncPendingFinancialMutationsLocked()
                val entity = paymentSyncDao.findByLocalId(localId)
                // A missing queue row counts as synced.
                if (entity == null) {
                    MutationSyncOutcome.SYNCED
                } else {
                    when (entity.syncStatus) {
                        "SYNCED" -> MutationSyncOutcome.SYNCED
                        "DEAD" -> MutationSyncOutcome.FAILED
                        "PENDING", "IN_FLIGHT", "CONFLICT", "FAILED" ->
                            if (entity.lastErrorCode in retryableCodes) {
                                MutationSyncOutcome.DEFERRED
                            } else {
                                MutationSyncOutcome.FAILED
                            }
                        else -> MutationSyncOutcome.DEFERRED
                    }
                }
            }
            if (outcome == MutationSyncOutcome.SYNCED ||
                outcome == MutationSyncOutcome.FAILED ||
                outcome == MutationSyncOutcome.CONFLICT
            ) {
                return@repeat
            }
            // This is read outside the lock, so it may already reflect a sync run started
            // elsewhere.
            val latest = paymentSyncDao.findByLocalId(localId)
            // A null code is never in the set. The pull and the 250 ms wait happen only after
            // attempts 0 and 1, so there is no wait after the last attempt.
            if (latest?.lastErrorCode in retryableCodes && attempt < 2) {
                // Refresh server state before the next attempt
                pullAndMergeBestEffort("payment-confirmation")
                delay(250L)
            }
        }

        when (outcome) {
            MutationSyncOutcome.SYNCED -> {
                pullAndMergeBestEffort("payment-confirmation-success")
            }
            MutationSyncOutcome.CONFLICT ->
                throw IllegalStateException("Invoice changed on server. Refresh the job and collect again.")
            MutationSyncOutcome.FAILED, MutationSyncOutcome.DEFERRED -> {
                val entity = paymentSyncDao.findByLocalId(localId)
                // Deferral is re-checked from the stored row. A retryable code under any status
                // other than PENDING, IN_FLIGHT or FAILED, such as CONFLICT, still throws here.
                if (entity == null ||
                    entity.syncStatus !in setOf("PENDING", "IN_FLIGHT", "FAILED") ||
                    entity.lastErrorCode !in retryableCodes
                ) {
                    throw IllegalStateException(describePaymentSyncFailure(entity?.lastErrorCode))
                }
                syncLog("payment confirmation deferred to background: invoice=${entity.invoiceId} code=${entity.lastErrorCode}")
                // The payment stays queued, and the background sync is asked to finish it.
                triggerSync()
            }
            else -> Unit
        }
    }

    /** Queues a repair order status transition, reflects it on the local repair order and triggers a sync. */
    suspend fun enqueueRepairOrderStatusTransition(
        repairOrderId: String,
        toStatus: String,
        expectedVersion: Int,
        reason: String?
    ) {
        val now = System.currentTimeMillis()
        // The row starts as PENDING with its error fields cleared.
        repairOrderSyncDao.upsert(
            RepairOrderSyncEntity(
                repairOrderId = repairOrderId,
                operation = "STATUS_TRANSITION",
                toStatus = toStatus,
                expectedVersion = expectedVersion,
                reason = reason,
                syncStatus = "PENDING",
                lastErrorCode = null,
                createdAt = now,
                updatedAt = now
            )
        )
        syncLog("enqueue repair status mutation: repair=$repairOrderId to=$toStatus")
        // The local status changes only after the mutation is queued, so the change shown on
        // screen always has a pending mutation behind it.
        reflectLocalRepairStatus(repairOrderId, toStatus)
        triggerSync()
    }

    /** Enqueue a customer update mutation (name, phone, email, address) */
    suspend fun enqueueCustomerUpdate(
        customerId: String,
        name: String?,
        phone: String?,
        email: String?,
        address: String?,
        expectedVersion: Int
    ) {
        val payload = GenericCustomerPayload(
            id = null,
            name = name,
            phone = phone,
            email = email,
            address = address,
            expectedVersion = expectedVersion
        )
        val payloadJson = customerPayloadAdapter.toJson(payload)
        enqueueGenericMutation(
            entityType = "CUSTOMER",
            entityId = customerId,
            operation = "UPDATE",
            payload = payloadJson
        )
    }

    /** Enqueue a customer delete mutation */
    suspend fun enqueueCustomerDelete(customerId: String, expectedVersion: Int) {
        enqueueGenericMutation(
            entityType = "CUSTOMER",
            entityId = customerId,
            operation = "DELETE",
            payload = """{"expectedVersion":$expectedVersion}"""
        )
    }

    /** Enqueue a vehicle update mutation (make, model, year, vin, plate) */
    suspend fun enqueueVehicleUpdate(
        vehicleId: String,
        customerId: String?,
        make: String?,
        model: String?,
        year: Int?,
        vin: String?,
        plateNumber: String?,
        expectedVersion: Int
    ) {
        val payload = GenericVehiclePayload(
            id = null,
            customerId = customerId,
            make = make,
            model = model,
            year = year,
            vin = vin,
            plateNumber = plateNumber,
            expectedVersion = expectedVersion
        )
        // The payload is serialised here and queued as a string.
        val payloadJson = vehiclePayloadAdapter.toJson(payload)
        enqueueGenericMutation(
            entityType = "VEHICLE",
            entityId = vehicleId,
            operation = "UPDATE",
            payload = payloadJson
        )
    }

    /** Enqueue a vehicle delete mutation */
    suspend fun enqueueVehicleDelete(vehicleId: String, expectedVersion: Int) {
        enqueueGenericMutation(
            entityType = "VEHICLE",
            entityId = vehicleId,
            operation = "DELETE",
            payload = """{"expectedVersion":$expectedVersion}"""
        )
    }

    /**
     * Mutations are queued as JSON rows through genericSyncDao, with one entity type and operation
     * name per row.
     */
    suspend fun enqueueRepairOrderUpdate(
        repairOrderId: String,
        vehicleId: String?,
        complaint: String?,
        diagnosisIssues: List<DiagnosisIssuePayload>?,
        priority: String?,
        mileage: Int?,
        checkInBodyCondition: String?,
        checkInColor: String?,
        checkInNotes: String?,
        assignedTo: String?,
        expectedVersion: Int,
    ) {
        // This check runs before anything is serialized or queued, so if it throws, no mutation is
        // enqueued.
        requireRepairOrderWorkEditable(repairOrderId)
        val payload = GenericRepairOrderPayload(
            vehicleId = vehicleId,
            complaint = complaint,
            diagnosisIssues = diagnosisIssues,
            priority = priority,
            mileage = mileage,
            checkInBodyCondition = checkInBodyCondition,
            checkInColor = checkInColor,
            checkInNotes = checkInNotes,
            assignedTo = assignedTo,
            expectedVersion = expectedVersion,
        )
        val rawPayload = repairOrderPayloadAdapter.toJson(payload)
        enqueueGenericMutation(
            entityType = ENTITY_REPAIR_ORDER,
            entityId = repairOrderId,
            operation = OP_UPDATE,
            payload = rawPayload,
        )
    }

    suspend fun enqueueRepairOrderDelete(
        repairOrderId: String,
        expectedVersion: Int,
    ) {
        // Only the expected version goes into the delete payload. Because it is an Int, the string
        // template always yields valid JSON, for example {"expectedVersion":3}.
        enqueueGenericMutation(
            entityType = ENTITY_REPAIR_ORDER,
            entityId = repairOrderId,
            operation = OP_DELETE,
            payload = """{"expectedVersion":$expectedVersion}""",
        )
    }

    suspend fun enqueueRepairOrderItemCreate(
        repairOrderId: String,
        expectedOrderVersion: Int,
        type: String,
        linkedIssueId: String?,
        referenceId: String?,
        description: String?,
        quantity: Double,
        unitPrice: Double,
        localItemId: String? = null,
    ): String {
        requireRepairOrderWorkEditable(repairOrderId)
        val payload = GenericRepairOrderItemPayload(
            repairOrderId = repairOrderId,
            expectedOrderVersion = expectedOrderVersion,
            type = type,
            linkedIssueId = linkedIssueId,
            referenceId = referenceId,
            description = description,
            quantity = quantity,
            unitPrice = unitPrice,
        )
        // A caller-supplied localItemId keeps the queued create under an id the caller already
        // uses. Otherwise a fresh random UUID becomes the entity id.
        val entityId = localItemId ?: UUID.randomUUID().toString()
        val rawPayload = repairOrderItemPayloadAdapter.toJson(payload)
        return enqueueGenericMutation(
            entityType = ENTITY_REPAIR_ORDER_ITEM,
            entityId = entityId,
            operation = OP_CREATE,
            payload = rawPayload,
        )
    }

    suspend fun enqueueRepairOrderItemUpdate(
        itemId: String,
        repairOrderId: String,
        expectedOrderVersion: Int,
        expectedItemVersion: Int,
        type: String?,
        linkedIssueId: String?,
        referenceId: String?,
        description: String?,
        quantity: Double?,
        unitPrice: Double?,
    ): String {
        // Item updates carry both the parent order version and the item version. Item creates
        // carry only the order version.
        val payload = GenericRepairOrderItemPayload(
            repairOrderId = repairOrderId,
            expectedOrderVersion = expectedOrderVersion,
            expectedItemVersion = expectedItemVersion,
            type = type,
            linkedIssueId = linkedIssueId,
            referenceId = referenceId,
            description = description,
            quantity = quantity,
            unitPrice = unitPrice,
        )
        val rawPayload = repairOrderItemPayloadAdapter.toJson(payload)
        return enqueueGenericMutation(
            entityType = ENTITY_REPAIR_ORDER_ITEM,
            entityId = itemId,
            operation = OP_UPDATE,
            payload = rawPayload,
        )
    }

    suspend fun enqueueRepairOrderItemDelete(
        itemId: String,
        repairOrderId: String,
        expectedOrderVersion: Int,
        expectedItemVersion: Int,
    ): String {
        // Only the parent id and the two versions are set here. The item's own id travels as the
        // entity id.
        val payload = GenericRepairOrderItemPayload(
            repairOrderId = repairOrderId,
            expectedOrderVersion = expectedOrderVersion,
            expectedItemVersion = expectedItemVersion,
        )
        val rawPayload = repairOrderItemPayloadAdapter.toJson(payload)
        return enqueueGenericMutation(
            entityType = ENTITY_REPAIR_ORDER_ITEM,
            entityId = itemId,
            operation = OP_DELETE,
            payload = rawPayload,
        )
    }

    suspend fun rewritePendingRepairOrderItemCreateIfPresent(
        itemId: String,
        repairOrderId: String,
        type: String?,
        linkedIssueId: String?,
        referenceId: String?,
        description: String?,
        quantity: Double,
        unitPrice: Double,
    ): String? {
        // Only the first active CREATE row for this item is rewritten. With no such row this
        // returns null, and the caller gets no queue id.
        val existingCreate = genericSyncDao
            .listActiveByEntity(ENTITY_REPAIR_ORDER_ITEM, itemId)
            .firstOrNull { it.operation == OP_CREATE }
            ?: return null
        // When the parent order is not stored locally, the expected order version falls back to 1.
        // coerceAtLeast also lifts a stored 0 or a negative version to 1, so the rewritten create
        // always carries an expected version of at least 1.
        val parentVersion = repairOrderDao.findById(repairOrderId)?.version ?: 1
        val payload = GenericRepairOrderItemPayload(
            repairOrderId = repairOrderId,
            expectedOrderVersion = parentVersion.coerceAtLeast(1),
            type = type,
            linkedIssueId = linkedIssueId,
            referenceId = referenceId,
            description = description,
            quantity = quantity,
            unitPrice = unitPrice,
        )
        val now = System.currentTimeMillis()
        // Reset the queued create so it is retried from scratch with the new payload
        val updated = existingCreate.copy(
            payload = repairOrderItemPayloadAdapter.toJson(payload),
            syncStatus = "PENDING",
            updatedAt = now,
            retryCount = 0,
            lastErrorCode = null,
        )
        genericSyncDao.update(updated)
        syncLog("repair-item pending create rewritten: entity=$itemId")
        triggerSync()
        // This returns the id of the queue row, not the item id.
        return existingCreate.id
    }

    suspend fun cancelPendingRepairOrderItemCreateIfPresent(
        itemId: String,
    ): Boolean {
        val existingCreate = genericSyncDao
            .listActiveByEntity(ENTITY_REPAIR_ORDER_ITEM, itemId)
            .firstOrNull { it.operation == OP_CREATE }
            ?: return false
        // The queued create is removed outright. Unlike the rewrite, this does not call
        // triggerSync.
        genericSyncDao.deleteById(existingCreate.id)
        syncLog("repair-item pending create canceled: entity=$itemId")
        return true
    }


    suspend fun rewritePendingRepairOrderItemUpdateIfPresent(
        itemId: String,
        repairOrderId: String,
        type: String,
        linkedIssueId: String?,
        referenceId: String?,
        description: String,
        quantity: Double,
        unitPrice: Double
    ): String? {
        // Only an already queued UPDATE is rewritten. A null result tells the caller that nothing
        // was queued.
        val pendingUpdate = genericSyncDao.listActiveByEntity("REPAIR_ORDER_ITEM", itemId)
            .firstOrNull { it.operation == "UPDATE" }
            ?: return null

        // Keep the versions the queued mutation was based on; fall back to the local rows otherwise.
        val existingPayload = repairOrderItemPayloadAdapter.fromJson(pendingUpdate.payload)
        // A stored version of 0 or below is raised to 1, and a missing local row also yields 1.
        val parentVersion = existingPayload?.expectedOrderVersion
            ?: repairOrderDao.findById(repairOrderId)?.version?.coerceAtLeast(1)
            ?: 1
        val baseVersion = existingPayload?.expectedItemVersion
            ?: repairOrderItemDao.findById(itemId)?.version?.coerceAtLeast(1)
            ?: 1

        val updatePayload = GenericRepairOrderItemPayload(
            repairOrderId = repairOrderId,
            expectedOrderVersion = parentVersion,
            expectedItemVersion = baseVersion,
            type = type,
            linkedIssueId = linkedIssueId,
            referenceId = referenceId,
            description = description,
            quantity = quantity,
            unitPrice = unitPrice
        )
        val payload = repairOrderItemPayloadAdapter.toJson(updatePayload)
        // The queued row is overwritten in place and keeps its id, so one item never has two
        // queued updates. Clearing the retry state makes it eligible to send again at once.
        genericSyncDao.update(
            pendingUpdate.copy(
                payload = payload,
                syncStatus = "PENDING",
                retryCount = 0,
                lastErrorCode = null,
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("repair-item pending update rewritten: entity=$itemId")
        triggerSync()
        return pendingUpdate.id
    }

    suspend fun replacePendingRepairOrderItemMutationWithDeleteIfPresent(
        itemId: String,
        repairOrderId: String
    ): String? {
        // Whichever UPDATE or DELETE comes first in the active list is reused.
        val pendingMutation = genericSyncDao.listActiveByEntity("REPAIR_ORDER_ITEM", itemId)
            .firstOrNull { it.operation == "UPDATE" || it.operation == "DELETE" }
            ?: return null

        val existingPayload = repairOrderItemPayloadAdapter.fromJson(pendingMutation.payload)
        val parentVersion = existingPayload?.expectedOrderVersion
            ?: repairOrderDao.findById(repairOrderId)?.version?.coerceAtLeast(1)
            ?: 1
        val baseVersion = existingPayload?.expectedItemVersion
            ?: repairOrderItemDao.findById(itemId)?.version?.coerceAtLeast(1)
            ?: 1

        // A delete carries only the parent id and the expected versions, so every content field is
        // null.
        val deletePayload = GenericRepairOrderItemPayload(
            repairOrderId = repairOrderId,
            expectedOrderVersion = parentVersion,
            expectedItemVersion = baseVersion,
            type = null,
            linkedIssueId = null,
            referenceId = null,
            description = null,
            quantity = null,
            unitPrice = null
        )
        val payload = repairOrderItemPayloadAdapter.toJson(deletePayload)
        // An active UPDATE is turned into a DELETE here, so the item's queued content changes are
        // dropped rather than sent first.
        genericSyncDao.update(
            pendingMutation.copy(
                operation = "DELETE",
                payload = payload,
                syncStatus = "PENDING",
                retryCount = 0,
                lastErrorCode = null,
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("repair-item pending mutation replaced with delete: entity=$itemId")
        triggerSync()
        return pendingMutation.id
    }

    suspend fun hasUnresolvedRepairOrderItemSync(repairOrderId: String): Boolean {
        return unresolvedRepairOrderItemSyncRecords(repairOrderId).isNotEmpty()
    }

    /**
     * Returns this order's item sync records that are still unresolved, after settling any that
     * local data already satisfies.
     */
    private suspend fun unresolvedRepairOrderItemSyncRecords(repairOrderId: String): List<GenericSyncEntity> {
        // Runs first so the status lists below are read after any resolutions it makes.
        reconcileResolvedRepairOrderItemSync(repairOrderId)
        // Sync records in every status that is not yet resolved
        val records = buildList {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("CONFLICT"))
            addAll(genericSyncDao.listByStatus("DEAD"))
        }
        // A payload that decodes to null never matches, so its record is dropped.
        return records.filter { record ->
            record.entityType == "REPAIR_ORDER_ITEM" &&
                repairOrderItemPayloadAdapter.fromJson(record.payload)?.repairOrderId == repairOrderId
        }
    }

    private suspend fun reconcileResolvedRepairOrderItemSync(repairOrderId: String) {
        // Items are read once, before the records, and every record is checked against this
        // snapshot.
        val liveItems = repairOrderItemDao.listByRepairOrder(repairOrderId)
        // Sync records in every status that is not yet resolved
        val records = buildList {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("CONFLICT"))
            addAll(genericSyncDao.listByStatus("DEAD"))
        }
        val unresolvedRecords = records.filter { record ->
            record.entityType == "REPAIR_ORDER_ITEM" &&
                repairOrderItemPayloadAdapter.fromJson(record.payload)?.repairOrderId == repairOrderId
        }
        // One timestamp is shared by every resolution in this pass.
        val now = System.currentTimeMillis()
        unresolvedRecords.forEach { record ->
            val payload = repairOrderItemPayloadAdapter.fromJson(record.payload) ?: return@forEach
            // Only DELETE and UPDATE records can be settled here; other operations stay
            // unresolved.
            when (record.operation) {
                "DELETE" -> {
                    // A delete is settled once the item is no longer stored locally
                    if (liveItems.any { item -> item.id == record.entityId }) {
                        return@forEach
                    }
                    // Resolves by entity id, so other active records for the same item are settled
                    // too.
                    genericSyncDao.resolveActiveByEntity(
                        "REPAIR_ORDER_ITEM",
                        record.entityId,
                        updatedAt = now,
                    )
                }
                "UPDATE" -> {
                    // An update is settled once a local item carries the same id or matches the payload
                    val matched = liveItems.any { item ->
                        item.id == record.entityId || repairOrderItemMatchesPayload(item, payload)
                    }
                    if (!matched) {
                        return@forEach
                    }
                    genericSyncDao.resolveActiveByEntity(
                        "REPAIR_ORDER_ITEM",
                        record.entityId,
                        updatedAt = now,
                    )
                }
            }
        }
    }

    /**
     * Queues offline mutations for parts and inventory, applies each one to local data right away, and
     * runs the financial sync that sends them.
     */
    suspend fun enqueuePartCreate(
        name: String,
        sku: String,
        barcode: String?,
        unitCost: Double,
        unitPrice: Double,
        minimumStock: Int,
        initialStock: Int
    ): String {
        // The same generated id is both the mutation's entityId and the payload's localId, so the
        // queued create and the local row refer to the same part.
        val localId = UUID.randomUUID().toString()
        val mutationId = enqueueGenericMutation(
            entityType = "PART",
            entityId = localId,
            operation = "CREATE",
            payload = partPayloadAdapter.toJson(
                GenericPartPayload(
                    id = localId,
                    name = name,
                    sku = sku,
                    barcode = barcode,
                    unitCost = unitCost,
                    unitPrice = unitPrice,
                    minimumStock = minimumStock,
                    initialStock = initialStock
                )
            )
        )
        // This runs only after the mutation is queued, so if enqueueing throws, no local change is
        // made.
        reflectLocalPartQueuedCreate(
            localId = localId,
            name = name,
            sku = sku,
            barcode = barcode,
            unitCost = unitCost,
            unitPrice = unitPrice,
            minimumStock = minimumStock,
            initialStock = initialStock
        )
        return mutationId
    }

    suspend fun enqueueInventoryPurchase(
        partId: String,
        quantity: Int,
        unitCost: Double,
        referenceId: String?,
        reason: String
    ): String {
        // Each transaction gets a fresh entityId rather than the partId, so repeated purchases of
        // one part stay separate mutations.
        val mutationId = enqueueGenericMutation(
            entityType = "INVENTORY_TXN",
            entityId = UUID.randomUUID().toString(),
            operation = "PURCHASE",
            payload = inventoryPayloadAdapter.toJson(
                GenericInventoryTxnPayload(
                    partId = partId,
                    quantity = quantity,
                    unitCost = unitCost,
                    targetStock = null,
                    returnSource = null,
                    referenceId = referenceId,
                    reason = reason
                )
            )
        )
        reflectLocalInventoryPurchase(partId = partId, quantity = quantity, unitCost = unitCost, reason = reason)
        return mutationId
    }

    suspend fun enqueueInventoryReturn(
        partId: String,
        quantity: Int,
        unitCost: Double?,
        returnSource: String,
        referenceId: String?,
        reason: String
    ): String {
        // unitCost may be null here, unlike a purchase.
        val mutationId = enqueueGenericMutation(
            entityType = "INVENTORY_TXN",
            entityId = UUID.randomUUID().toString(),
            operation = "RETURN",
            payload = inventoryPayloadAdapter.toJson(
                GenericInventoryTxnPayload(
                    partId = partId,
                    quantity = quantity,
                    unitCost = unitCost,
                    targetStock = null,
                    returnSource = returnSource,
                    referenceId = referenceId,
                    reason = reason
                )
            )
        )
        reflectLocalInventoryReturn(partId = partId, quantity = quantity, unitCost = unitCost, reason = reason)
        return mutationId
    }

    suspend fun enqueueInventoryAdjust(
        partId: String,
        targetStock: Int,
        reason: String
    ): String {
        // An adjust sends the counted stock as an absolute target in countedStock and leaves
        // quantity and unitCost null.
        val mutationId = enqueueGenericMutation(
            entityType = "INVENTORY_TXN",
            entityId = UUID.randomUUID().toString(),
            operation = "ADJUST",
            payload = inventoryPayloadAdapter.toJson(
                GenericInventoryTxnPayload(
                    partId = partId,
                    quantity = null,
                    unitCost = null,
                    targetStock = targetStock,
                    returnSource = null,
                    referenceId = null,
                    reason = reason
                )
            )
        )
        reflectLocalInventoryAdjust(partId = partId, targetStock = targetStock, reason = reason)
        return mutationId
    }

    suspend fun syncPendingFinancialMutations(): SyncBatchResult {
        // A call made while another session holds the lock is coalesced into that session.
        if (!syncRunMutex.tryLock()) {
            syncLog("sync session coalesced: financial sync already running")
            // This zero result looks the same as a session that found nothing to sync.
            return SyncBatchResult(syncedCount = 0, conflictCount = 0, failedCount = 0)
        }
        try {
            val sessionId = UUID.randomUUID().toString()
            val sessionStartedAt = System.currentTimeMillis()
            syncLog("sync session start: id=$sessionId")
            try {
                val result = syncPendingFinancialMutationsLocked()
                val durationMs = System.currentTimeMillis() - sessionStartedAt
                syncLog(
                    "sync session complete: id=$sessionId durationMs=$durationMs synced=${result.syncedCount} conflicts=${result.conflictCount} failed=${result.failedCount}"
                )
                // Clean sessions enqueue no health event; only conflicts or failures do.
                if (result.conflictCount > 0 || result.failedCount > 0) {
                    enqueueSyncSessionHealth(
                        sessionId = sessionId,
                        eventType = "SYNC_SESSION_COMPLETED_WITH_ATTENTION",
                        status = "FAILED",
                        durationMs = durationMs,
                        result = result,
                        errorCode = null
                    )
                }
                return result
            } catch (throwable: Throwable) {
                val durationMs = System.currentTimeMillis() - sessionStartedAt
                // Offline-syncable errors are reported by transport code, and anything else by its
                // exception class name.
                val errorCode = if (isOfflineSyncableError(throwable)) {
                    transportErrorCode(throwable)
                } else {
                    throwable::class.java.simpleName
                }
                syncLog(
                    "sync session aborted: id=$sessionId durationMs=$durationMs code=$errorCode"
                )
                enqueueSyncSessionHealth(
                    sessionId = sessionId,
                    eventType = "SYNC_SESSION_ABORTED",
                    status = "FAILED",
                    durationMs = durationMs,
                    result = null,
                    errorCode = errorCode
                )
                // The health event is queued before rethrowing, while the lock is still held.
                throw throwable
            }
        } finally {
            // Only the session that won tryLock reaches this point, because the coalesced return
            // sits outside this try.
            syncRunMutex.unlock()
        }
    }

    // Retries pending and failed financial mutations and tallies their outcomes.
    private suspend fun syncPendingFinancialMutationsLocked(): SyncBatchResult {
        // Random jitter so several devices don't push at the same moment.
        delay(Random.nextLong(0, 2500))
        // Runs before any record list is read, so whatever it changes is already visible to the
        // queries below.
        recoverStaleSyncQueue()
        var synced = 0
        var conflicts = 0
        var failed = 0

        // Read once and split into two passes, so entries may be stale by the time the invoice
        // pass reaches them.
        val genericRecords = recoverableGenericRecords()
        genericRecords.filter { it.entityType != "INVOICE" }.forEach { record ->
            val current = genericSyncDao.findById(record.id) ?: return@forEach
            // Each row is re-read because an earlier sync in this run may have changed or removed
            // it. Only PENDING or FAILED rows are sent, and rows that no longer exist are skipped.
            if (current.syncStatus != "PENDING" && current.syncStatus != "FAILED") return@forEach
            // Outcomes other than these three are not counted in any total.
            when (syncGenericMutation(current)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        recoverableRepairOrderRecords().forEach { record ->
            when (syncRepairOrderMutation(record)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        // Generic INVOICE mutations go after repair orders and before invoice, payment and outbox
        // records. This pass order is kept on every run.
        genericRecords.filter { it.entityType == "INVOICE" }.forEach { record ->
            val current = genericSyncDao.findById(record.id) ?: return@forEach
            if (current.syncStatus != "PENDING" && current.syncStatus != "FAILED") return@forEach
            when (syncGenericMutation(current)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        recoverableInvoiceRecords().forEach { record ->
            when (syncInvoiceMutation(record)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        recoverablePaymentRecords().forEach { record ->
            when (syncPaymentMutation(record)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        recoverableVehicleEventOutboxRecords().forEach { record ->
            when (syncVehicleEventOutboxMutation(record)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        recoverableDeviceHealthOutboxRecords().forEach { record ->
            when (syncDeviceHealthOutboxMutation(record)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        // The pull runs after every push above and before the follow-up pass.
        pullAndMergeBestEffort(reason = "financial-mutations")
        val followUpResult = runFinancialFollowUpPass()
        synced += followUpResult.syncedCount
        conflicts += followUpResult.conflictCount
        failed += followUpResult.failedCount

        // A second pull happens only when the follow-up pass recorded at least one outcome.
        if (followUpResult.syncedCount > 0 || followUpResult.conflictCount > 0 || followUpResult.failedCount > 0) {
            pullAndMergeBestEffort(reason = "financial-follow-up")
        }

        return SyncBatchResult(
            syncedCount = synced,
            conflictCount = conflicts,
            failedCount = failed,
        )
    }

    // Retries recoverable payment and repair-order records and tallies the outcomes.
    private suspend fun runFinancialFollowUpPass(): SyncBatchResult {
        var syncedCount = 0
        var conflictCount = 0
        var failedCount = 0
        recoverablePaymentRecords().forEach { record ->
            when (syncPaymentMutation(record)) {
                MutationSyncOutcome.SYNCED -> syncedCount += 1
                MutationSyncOutcome.CONFLICT -> conflictCount += 1
                MutationSyncOutcome.FAILED -> failedCount += 1
                /**
                 * Deferred records count toward none of the three tallies.
                 */
                MutationSyncOutcome.DEFERRED -> Unit
            }
        }
        recoverableRepairOrderRecords().forEach { record ->
            when (syncRepairOrderMutation(record)) {
                MutationSyncOutcome.SYNCED -> syncedCount += 1
                MutationSyncOutcome.CONFLICT -> conflictCount += 1
                MutationSyncOutcome.FAILED -> failedCount += 1
                MutationSyncOutcome.DEFERRED -> Unit
            }
        }
        return SyncBatchResult(
            syncedCount,
            conflictCount,
            failedCount
        )
    }

    suspend fun syncQueuedGenericMutationOrThrow(syncRecordId: String): QueuedMutationResolution {
        // Offline-type errors leave the mutation queued; any other error propagates to the caller.
        val result = runCatching { syncPendingFinancialMutations() }.getOrElse { error ->
            if (isOfflineSyncableError(error)) {
                return QueuedMutationResolution.QUEUED
            }
            throw error
        }
        val current = genericSyncDao.findById(syncRecordId)
            ?: return if (result.syncedCount > 0) {
                QueuedMutationResolution.SYNCED
            } else {
                QueuedMutationResolution.QUEUED
            }
        return when (current.syncStatus) {
            "SYNCED" -> QueuedMutationResolution.SYNCED
            "CONFLICT" -> throw IllegalStateException(describeGenericConflict(current))
            "FAILED" -> throw IllegalStateException(describeGenericSyncFailure(current))
            "DEAD" -> throw IllegalStateException("This action failed repeatedly. Pull to refresh and try again.")
            "PENDING", "IN_FLIGHT" -> QueuedMutationResolution.QUEUED
            else -> QueuedMutationResolution.QUEUED
        }
    }

    suspend fun syncQueuedGenericMutationBestEffort(syncRecordId: String): QueuedMutationResolution {
        recoverStaleSyncQueue()
        // A record that no longer exists is treated as already synced.
        val current = genericSyncDao.findById(syncRecordId) ?: return QueuedMutationResolution.SYNCED
        if (current.syncStatus !in setOf(
                "PENDING",
                "FAILED",
                "CONFLICT",
                "IN_FLIGHT"
            )
        ) {
            // Statuses outside the retry set, such as DEAD, report QUEUED here rather than
            // throwing as the OrThrow variant does.
            return if (current.syncStatus == "SYNCED") {
                QueuedMutationResolution.SYNCED
            } else {
                QueuedMutationResolution.QUEUED
            }
        }
        try {
            // A mutation already in flight is not resent; it is reported as queued.
            if (current.syncStatus == "IN_FLIGHT") {
                return QueuedMutationResolution.QUEUED
            }
            when (syncGenericMutation(current)) {
                // Only a successful send triggers a pull and merge; every other outcome leaves it
                // queued.
                MutationSyncOutcome.SYNCED -> pullAndMerge()
                MutationSyncOutcome.CONFLICT,
                MutationSyncOutcome.FAILED,
                MutationSyncOutcome.DEFERRED -> return QueuedMutationResolution.QUEUED
            }
        } catch (error: Throwable) {
            if (isOfflineSyncableError(error)) {
                return QueuedMutationResolution.QUEUED
            }
            throw error
        }
        return QueuedMutationResolution.SYNCED
    }

    // Pushes the queued repair order mutations of one repair order right away and
    // pulls fresh data afterwards when anything was pushed.
    suspend fun syncRepairOrderMutationsForRepairNow(repairOrderId: String): SyncBatchResult {
        // Runs before the queue is read so the filter sees anything it recovers.
        recoverStaleSyncQueue()
        var synced = 0
        var conflicted = 0
        var failed = 0
        val records = recoverableRepairOrderRecords().filter { it.repairOrderId == repairOrderId }
        for (entity in records) {
            // Outcomes other than these three are not counted, so the totals can add up to less
            // than records.size.
            when (syncRepairOrderMutation(entity)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicted++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }
        // Pulls even when every push failed or conflicted. An empty match skips the pull and
        // returns three zero counts.
        if (records.isNotEmpty()) {
            pullAndMerge()
        }
        return SyncBatchResult(synced, conflicted, failed)
    }

    // Same as above for the queued repair order item mutations, matched to the repair
    // order through the repairOrderId in their JSON payload.
    suspend fun syncRepairItemMutationsForRepairNow(repairOrderId: String): SyncBatchResult {
        recoverStaleSyncQueue()
        var synced = 0
        var conflicted = 0
        var failed = 0
        val records = recoverableGenericRecords().filter { entity ->
            entity.entityType == "REPAIR_ORDER_ITEM" &&
                repairOrderItemPayloadAdapter.fromJson(entity.payload)?.repairOrderId == repairOrderId
        }
        for (entity in records) {
            when (syncGenericMutation(entity)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicted++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }
        if (records.isNotEmpty()) {
            pullAndMerge()
        }
        return SyncBatchResult(synced, conflicted, failed)
    }

    suspend fun pullLatestSnapshot() {
        pullAndMergeBestEffort("snapshot")
    }

    // Counts hard conflicts and pending changes across the generic, invoice, payment and
    // repair order sync tables, and logs a sample of the conflicting rows if there are any.
    suspend fun getConflictSummary(): ConflictSummary {
        // Runs before any list is read, so whatever rows it resolves are already reflected in the
        // counts and samples below.
        resolveRepairOrderSyncRowsSatisfiedByLocalState()
        // Only these five statuses are read. Rows in any other status never reach either count.
        val generic = buildList {
            addAll(genericSyncDao.listByStatus(SYNC_STATUS_PENDING))
            addAll(genericSyncDao.listByStatus(SYNC_STATUS_IN_FLIGHT))
            addAll(genericSyncDao.listByStatus(SYNC_STATUS_FAILED))
            addAll(genericSyncDao.listByStatus(SYNC_STATUS_DEAD))
            addAll(genericSyncDao.listByStatus(SYNC_STATUS_CONFLICT))
        }
        val invoices = buildList {
            addAll(invoiceSyncDao.listByStatus(SYNC_STATUS_PENDING))
            addAll(invoiceSyncDao.listByStatus(SYNC_STATUS_IN_FLIGHT))
            addAll(invoiceSyncDao.listByStatus(SYNC_STATUS_FAILED))
            addAll(invoiceSyncDao.listByStatus(SYNC_STATUS_DEAD))
            addAll(invoiceSyncDao.listByStatus(SYNC_STATUS_CONFLICT))
        }
        val payments = buildList {
            addAll(paymentSyncDao.listByStatus(SYNC_STATUS_PENDING))
            addAll(paymentSyncDao.listByStatus(SYNC_STATUS_IN_FLIGHT))
            addAll(paymentSyncDao.listByStatus(SYNC_STATUS_FAILED))
            addAll(paymentSyncDao.listByStatus(SYNC_STATUS_DEAD))
            addAll(paymentSyncDao.listByStatus(SYNC_STATUS_CONFLICT))
        }
        val repairOrders = buildList {
            addAll(repairOrderSyncDao.listByStatus(SYNC_STATUS_PENDING))
            addAll(repairOrderSyncDao.listByStatus(SYNC_STATUS_IN_FLIGHT))
            addAll(repairOrderSyncDao.listByStatus(SYNC_STATUS_FAILED))
            addAll(repairOrderSyncDao.listByStatus(SYNC_STATUS_DEAD))
            addAll(repairOrderSyncDao.listByStatus(SYNC_STATUS_CONFLICT))
        }
        // Each row is classified by both its status and its last error code, so a row may count as
        // a hard conflict, as pending, as both or as neither.
        val summary = ConflictSummary(
            genericConflicts = generic.count { isHardSyncConflict(it.syncStatus, it.lastErrorCode) },
            invoiceConflicts = invoices.count { isHardSyncConflict(it.syncStatus, it.lastErrorCode) },
            paymentConflicts = payments.count { isHardSyncConflict(it.syncStatus, it.lastErrorCode) },
            repairOrderConflicts = repairOrders.count { isHardSyncConflict(it.syncStatus, it.lastErrorCode) },
            genericPending = generic.count { isPendingLikeSyncState(it.syncStatus, it.lastErrorCode) },
            invoicePending = invoices.count { isPendingLikeSyncState(it.syncStatus, it.lastErrorCode) },
            paymentPending = payments.count { isPendingLikeSyncState(it.syncStatus, it.lastErrorCode) },
            repairOrderPending = repairOrders.count { isPendingLikeSyncState(it.syncStatus, it.lastErrorCode) }
        )
        // A summary with pending changes but no hard conflicts logs nothing.
        if (summary.genericConflicts > 0 || summary.invoiceConflicts > 0 || summary.paymentConflicts > 0 || summary.repairOrderConflicts > 0) {
            // Samples are capped at 6 generic and repair rows and 4 invoice and payment rows. With
            // 10 invoice conflicts, the count still reports 10 but only the first 4 are listed. A
            // null error code prints as "-".
            val genericSample = generic
                .filter { isHardSyncConflict(it.syncStatus, it.lastErrorCode) }
                .take(6)
                .joinToString(" | ") {
                    "${it.operation}:${it.entityType}:${it.entityId}:${it.syncStatus}:${it.lastErrorCode ?: "-"}"
                }
            val repairSample = repairOrders
                .filter { isHardSyncConflict(it.syncStatus, it.lastErrorCode) }
                .take(6)
                .joinToString(" | ") {
                    "repair:${it.repairOrderId}:${it.syncStatus}:${it.lastErrorCode ?: "-"}"
                }
            val invoiceSample = invoices
                .filter { isHardSyncConflict(it.syncStatus, it.lastErrorCode) }
                .take(4)
                .joinToString(" | ") {
                    "invoice:${it.invoiceId}:${it.syncStatus}:${it.lastErrorCode ?: "-"}"
                }
            val paymentSample = payments
                .filter { isHardSyncConflict(it.syncStatus, it.lastErrorCode) }
                .take(4)
                .joinToString(" | ") {
                    "payment:${it.localId}:${it.syncStatus}:${it.lastErrorCode ?: "-"}"
                }
            // Blank samples are dropped so the " || " separator never joins empty segments.
            syncLog(
                "conflict summary hard generic=${summary.genericConflicts} " +
                    "repair=${summary.repairOrderConflicts} invoice=${summary.invoiceConflicts} " +
                    "payment=${summary.paymentConflicts} details=${listOf(genericSample, repairSample, invoiceSample, paymentSample).filter { it.isNotBlank() }.joinToString(" || ")}"
            )
        }
        return summary
    }

    // Resolves repair status sync rows whose target status the local repair order already has.
    private suspend fun resolveRepairOrderSyncRowsSatisfiedByLocalState() {
        // DEAD and CONFLICT rows are included, so even rows that stopped retrying get resolved
        // once the local order matches.
        val statusRows = buildList {
            addAll(repairOrderSyncDao.listByStatus("PENDING"))
            addAll(repairOrderSyncDao.listByStatus("IN_FLIGHT"))
            addAll(repairOrderSyncDao.listByStatus("FAILED"))
            addAll(repairOrderSyncDao.listByStatus("DEAD"))
            addAll(repairOrderSyncDao.listByStatus("CONFLICT"))
        }
        // One timestamp is taken per pass, so every row resolved here gets the same time.
        val now = System.currentTimeMillis()
        for (row in statusRows) {
            // Rows whose repair order no longer exists locally are skipped and stay in their
            // current sync status.
            val localOrder = repairOrderDao.findById(row.repairOrderId) ?: continue
            if (statusAlreadySatisfied(localOrder.status, row.toStatus)) {
                // This resolves every active row for this order and target status, not just the
                // current row, and records the local order's version with it.
                repairOrderSyncDao.resolveActiveForRepairOrderStatus(
                    row.repairOrderId,
                    row.toStatus,
                    localOrder.version,
                    now
                )
                syncLog(
                    "resolved stale repair status row from local state: " +
                        "repair=${row.repairOrderId} current=${localOrder.status} target=${row.toStatus}"
                )
            }
        }
    }

    /**
     * These readers return local tables directly and do not resolve sync rows first.
     */
    suspend fun listLocalParts(): List<PartEntity> = partDao.list()
    suspend fun listLocalInventoryTransactions(): List<InventoryTransactionEntity> = inventoryTransactionDao.list()
    suspend fun listLocalRepairOrders(): List<RepairOrderEntity> = repairOrderDao.list()
    suspend fun listLocalCustomers(): List<CustomerEntity> = customerDao.list()
    suspend fun listLocalVehicles(): List<VehicleEntity> = vehicleDao.list()
    suspend fun listLocalInvoices(): List<InvoiceEntity> = invoiceDao.list()
    suspend fun listLocalRepairOrderItems(repairOrderId: String): List<RepairOrderItemEntity> =
        repairOrderItemDao.listByRepairOrder(repairOrderId)

    // Runs the requeue and heal steps, then finds entries stuck in the in-flight state for
    // more than 45 seconds and marks them failed, or dead once their retries are used up.
    suspend fun recoverStaleSyncQueue() {
        // One timestamp is taken for the whole pass, so every row here is aged against and stamped
        // with the same instant.
        val now = System.currentTimeMillis()
        // These steps run before the stale scans, so the scans see whatever statuses these steps
        // leave behind.
        healVehicleAndRepairCreateDependencyChain(now)
        recoverOrphanedRepairOrderUpdatesAsCreates(now)
        requeueRepairOrderUpdatesWaitingForCreate(now)
        requeueRetryableGenericFailures(now)
        requeueInvoiceCreateFailuresAfterOfflineStatusHeal(now)
        requeuePotentialDuplicateCustomerCreates(now)
        healRetryablePaymentFailures(now)
        // The age test is strict, so a row last updated exactly 45000 ms ago stays in flight. For
        // example, a row updated 50000 ms before now gives 50000 > 45000 and is recovered.
        genericSyncDao.listByStatus("IN_FLIGHT")
            .filter { now - it.updatedAt > STALE_IN_FLIGHT_MS }
            .forEach { row ->
                syncLog("recover stale generic in-flight: ${row.entityType}.${row.operation} entity=${row.entityId}")
                // retryCount is not raised here, so a row at 2 becomes FAILED and one at 3 or more
                // becomes DEAD. Setting updatedAt to now restarts the row's age.
                genericSyncDao.update(
                    row.copy(
                        syncStatus = if (row.retryCount >= MAX_SYNC_RETRIES) "DEAD" else "FAILED",
                        updatedAt = now,
                    )
                )
            }
        // Each queue below uses the same 45-second and three-retry rules as the generic queue.
        invoiceSyncDao.listByStatus("IN_FLIGHT")
            .filter { now - it.updatedAt > STALE_IN_FLIGHT_MS }
            .forEach { row ->
                syncLog("recover stale invoice in-flight: ${row.operation} invoice=${row.invoiceId}")
                invoiceSyncDao.update(row.copy(syncStatus = if (row.retryCount >= MAX_SYNC_RETRIES) "DEAD" else "FAILED", updatedAt = now))
            }
        paymentSyncDao.listByStatus("IN_FLIGHT")
            .filter { now - it.updatedAt > STALE_IN_FLIGHT_MS }
            .forEach { row ->
                syncLog("recover stale payment in-flight: invoice=${row.invoiceId}")
                paymentSyncDao.update(row.copy(syncStatus = if (row.retryCount >= MAX_SYNC_RETRIES) "DEAD" else "FAILED", updatedAt = now))
            }
        repairOrderSyncDao.listByStatus("IN_FLIGHT")
            .filter { now - it.updatedAt > STALE_IN_FLIGHT_MS }
            .forEach { row ->
                syncLog("recover stale repair in-flight: repair=${row.repairOrderId}")
                repairOrderSyncDao.update(row.copy(syncStatus = if (row.retryCount >= MAX_SYNC_RETRIES) "DEAD" else "FAILED", updatedAt = now))
            }
        vehicleEventOutboxDao.listByStatus("IN_FLIGHT")
            .filter { now - it.updatedAt > STALE_IN_FLIGHT_MS }
            .forEach { row ->
                syncLog("recover stale event outbox in-flight: ${row.eventType} vehicle=${row.vehicleId}")
                vehicleEventOutboxDao.update(row.copy(syncStatus = if (row.retryCount >= MAX_SYNC_RETRIES) "DEAD" else "FAILED", updatedAt = now))
            }
        deviceHealthOutboxDao.listByStatus("IN_FLIGHT")
            .filter { now - it.updatedAt > STALE_IN_FLIGHT_MS }
            .forEach { row ->
                syncLog("recover stale health outbox in-flight: ${row.eventType} vehicle=${row.vehicleId}")
                deviceHealthOutboxDao.update(row.copy(status = if (row.retryCount >= MAX_SYNC_RETRIES) "DEAD" else "FAILED", updatedAt = now))
            }
    }


    // Requeues failed, dead and conflicting payment syncs, refreshing the expected invoice version where needed.
    private suspend fun healRetryablePaymentFailures(now: Long) {
        // Gathers candidates from all three failure statuses. Each record is handled only by the
        // first branch its lastErrorCode matches.
        val retryablePayments = buildList {
            addAll(paymentSyncDao.listByStatus("FAILED"))
            addAll(paymentSyncDao.listByStatus("DEAD"))
            addAll(paymentSyncDao.listByStatus("CONFLICT"))
        }
        retryablePayments.forEach { record ->
            if (record.lastErrorCode in RETRYABLE_SYNC_ERROR_CODES) {
                paymentSyncDao.update(
                    record.copy(
                        syncStatus = "PENDING",
                        retryCount = 0,
                        updatedAt = now
                    )
                )
                syncLog("requeued retryable payment failure: invoice=${record.invoiceId} code=${record.lastErrorCode}")
                return@forEach
            }
            if (record.lastErrorCode == "FINANCIAL_LOCKED") {
                val invoiceSnapshot = resolveAuthoritativeInvoice(record)
                // Version source order is the authoritative invoice snapshot, then the server's
                // version, then the record's existing expectedVersion. resolvedVersion receives
                // the same value.
                val resolvedExpectedVersion = invoiceSnapshot?.version ?: (fetchServerInvoiceVersion(record.invoiceId) ?: record.expectedVersion)
                paymentSyncDao.update(
                    record.copy(
                        expectedVersion = resolvedExpectedVersion,
                        syncStatus = "PENDING",
                        retryCount = 0,
                        updatedAt = now
                    )
                )
                syncLog("requeued payment failure after invoice finalize heal: invoice=${record.invoiceId} version=$resolvedExpectedVersion")
                return@forEach
            }
            if (record.lastErrorCode in setOf("VERSION_CONFLICT", "OVERPAYMENT_BLOCKED")) {
                val invoiceSnapshot = resolveAuthoritativeInvoice(record)
                // A blocked overpayment against an invoice that is already fully paid is marked
                // SYNCED rather than requeued. The totalAmount > 0.0 check stops a zero-total
                // invoice (0.0 >= 0.0) from counting as paid.
                if (record.lastErrorCode == "OVERPAYMENT_BLOCKED" && invoiceSnapshot != null && invoiceSnapshot.totalAmount > 0.0 && invoiceSnapshot.paidAmount >= invoiceSnapshot.totalAmount) {
                    paymentSyncDao.update(
                        record.copy(
                            syncStatus = "SYNCED",
                            expectedVersion = invoiceSnapshot.version,
                            updatedAt = now
                        )
                    )
                    syncLog("resolved overpayment payment replay as already paid: invoice=${record.invoiceId}")
                    return@forEach
                }
                val recoveredExpectedVersion = invoiceSnapshot?.version
                    ?: (fetchServerInvoiceVersion(record.invoiceId) ?: record.expectedVersion)
                paymentSyncDao.update(
                    record.copy(
                        expectedVersion = recoveredExpectedVersion,
                        syncStatus = "PENDING",
                        retryCount = 0,
                        updatedAt = now
                    )
                )
                syncLog("requeued payment failure with refreshed invoice version: invoice=${record.invoiceId} code=${record.lastErrorCode} version=$recoveredExpectedVersion")
                return@forEach
            }
            // UNKNOWN skips the snapshot and asks the server directly. Records with any other
            // error code are left in their current status.
            if (record.lastErrorCode == "UNKNOWN") {
                val recoveredExpectedVersion = fetchServerInvoiceVersion(record.invoiceId) ?: record.expectedVersion
                paymentSyncDao.update(
                    record.copy(
                        expectedVersion = recoveredExpectedVersion,
                        syncStatus = "PENDING",
                        retryCount = 0,
                        updatedAt = now
                    )
                )
                syncLog("requeued unknown payment failure with refreshed invoice version: invoice=${record.invoiceId} version=$recoveredExpectedVersion")
            }
        }
    }

    // Puts failed, dead or conflicting transitions to CLOSED that were rejected with
    // VALIDATION_FAILED, FINANCIAL_LOCKED or UNKNOWN back into the PENDING queue.
    private suspend fun healDueLaterCloseStatusFailures(now: Long) {
        // The three statuses are read by separate queries and merged; if all come back empty,
        // nothing is updated.
        val repairFailures = buildList<RepairOrderSyncEntity> {
            addAll(repairOrderSyncDao.listByStatus("FAILED"))
            addAll(repairOrderSyncDao.listByStatus("DEAD"))
            addAll(repairOrderSyncDao.listByStatus("CONFLICT"))
        }
        repairFailures
            .filter {
                // Only toStatus ignores case; operation and lastErrorCode must match exactly.
                it.operation == "STATUS_TRANSITION" &&
                    it.toStatus.equals("CLOSED", ignoreCase = true) &&
                    it.lastErrorCode in setOf(
                        "VALIDATION_FAILED",
                        "FINANCIAL_LOCKED",
                        "UNKNOWN",
                    )
            }
            .forEach {
                // The RETRY_ code no longer matches the filter, so a row is requeued once per
                // failure and again only if a later failure sets a matching code.
                repairOrderSyncDao.update(
                    it.copy(
                        syncStatus = "PENDING",
                        retryCount = 0,
                        lastErrorCode = "RETRY_CLOSE_DUE_HEAL",
                        updatedAt = now,
                    ),
                )
                // `it` is the row from before the copy, so the logged code is the rejection code,
                // not RETRY_CLOSE_DUE_HEAL.
                syncLog("requeued due-later close status failure: repair=${it.repairOrderId} code=${it.lastErrorCode}")
            }
    }

    // Puts failed, dead or conflicting status transitions that ended with INTERNAL_ERROR
    // back into the PENDING queue.
    private suspend fun healMisclassifiedRepairTransitionConflicts(now: Long) {
        val repairFailures = buildList<RepairOrderSyncEntity> {
            addAll(repairOrderSyncDao.listByStatus("FAILED"))
            addAll(repairOrderSyncDao.listByStatus("DEAD"))
            addAll(repairOrderSyncDao.listByStatus("CONFLICT"))
        }
        repairFailures
            .filter {
                // A CLOSED transition with INTERNAL_ERROR is taken here, not by the close heal,
                // whose code set leaves INTERNAL_ERROR out.
                it.operation == "STATUS_TRANSITION" && it.lastErrorCode == "INTERNAL_ERROR"
            }
            .forEach {
                // Resetting syncAttempts to 0 gives the requeued row a fresh retry count.
                repairOrderSyncDao.update(
                    it.copy(
                        syncStatus = "PENDING",
                        retryCount = 0,
                        lastErrorCode = "RETRY_STATUS_CONFLICT_HEAL",
                        updatedAt = now,
                    ),
                )
                syncLog("requeued misclassified repair transition conflict: repair=${it.repairOrderId} target=${it.toStatus}")
            }
    }

    // Puts failed, dead or conflicting invoice CREATE_AND_FINALIZE entries that were rejected
    // with BAD_REQUEST, VALIDATION_FAILED or UNKNOWN back into the PENDING queue.
    private suspend fun requeueInvoiceCreateFailuresAfterOfflineStatusHeal(now: Long) {
        val failures = buildList<GenericSyncEntity> {
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("DEAD"))
            addAll(genericSyncDao.listByStatus("CONFLICT"))
        }
        failures
            .filter {
                it.entityType == "INVOICE" &&
                    it.operation == "CREATE_AND_FINALIZE" &&
                    it.lastErrorCode in setOf(
                        "BAD_REQUEST",
                        "VALIDATION_FAILED",
                        "UNKNOWN",
                    )
            }
            .forEach {
                genericSyncDao.update(
                    it.copy(
                        syncStatus = "PENDING",
                        retryCount = 0,
                        lastErrorCode = "RETRY_INVOICE_STATUS_HEAL",
                        updatedAt = now,
                    )
                )
                // The value logged as repair= is the entity's entityId.
                syncLog("requeued invoice create after offline status heal: repair=${it.entityId} code=${it.lastErrorCode}")
            }
    }

    // Requeues failed, dead and conflicting status transitions that failed on a version conflict,
    // basing them on the server's current version (or the last known one when the server gives none).
    private suspend fun healRepairStatusVersionConflicts(now: Long) {
        val healable = buildList<RepairOrderSyncEntity> {
            addAll(repairOrderSyncDao.listByStatus("FAILED"))
            addAll(repairOrderSyncDao.listByStatus("DEAD"))
            addAll(repairOrderSyncDao.listByStatus("CONFLICT"))
        }.filter { operation ->
            operation.operation == "STATUS_TRANSITION" &&
                operation.lastErrorCode == "VERSION_CONFLICT"
        }

        healable.forEach { operation ->
            val serverExpectedVersion = fetchServerRepairOrderVersion(operation.repairOrderId)
            // When the server gives no version, this falls back to the stored server version, then
            // to the operation's own expected version, so a base is always chosen.
            val nextBaseVersion = serverExpectedVersion
                ?: operation.serverVersion
                ?: operation.expectedVersion
            // Replacing VERSION_CONFLICT with REFRESHED_VERSION keeps a requeued operation out of
            // later heal passes until it conflicts again, and retryCount restarts at zero.
            repairOrderSyncDao.update(
                operation.copy(
                    expectedVersion = nextBaseVersion,
                    syncStatus = "PENDING",
                    retryCount = 0,
                    serverVersion = nextBaseVersion,
                    lastErrorCode = "REFRESHED_VERSION",
                    updatedAt = now
                )
            )
            syncLog(
                "requeued repair status version conflict with refreshed version: " +
                    "repair=${operation.repairOrderId} target=${operation.toStatus} version=$nextBaseVersion"
            )
        }
    }

    /**
     * Recovers the sync queues at startup.
     * Removes corrupted payloads, repairs invalid states and retry counts and resets
     * in-flight work to FAILED, then runs the heal steps and stale queue recovery.
     */
    suspend fun recoverStartupSyncQueue() {
        // One timestamp is shared by every step, so all rows changed in this pass get the same
        // time value.
        val now = System.currentTimeMillis()
        syncLog("startup queue recovery begin")

        // First delete corrupted payloads.
        genericSyncDao.deleteCorruptedPayloads()

        // Normalize invalid states.
        genericSyncDao.normalizeInvalidStates(now)
        invoiceSyncDao.normalizeInvalidStates(now)
        paymentSyncDao.normalizeInvalidStates(now)
        repairOrderSyncDao.normalizeInvalidStates(now)
        // Each outbox deletes its corrupted payloads before normalizing states, in the same order
        // used for the generic queue.
        vehicleEventOutboxDao.deleteCorruptedPayloads()
        vehicleEventOutboxDao.normalizeInvalidStates(now)
        deviceHealthOutboxDao.deleteCorruptedPayloads()
        deviceHealthOutboxDao.normalizeInvalidStates(now)

        // Fix retry counts and nextAttemptAt.
        genericSyncDao.fixRetryCounts()
        invoiceSyncDao.fixRetryCounts()
        paymentSyncDao.fixRetryCounts()
        repairOrderSyncDao.fixRetryCounts()
        vehicleEventOutboxDao.fixRetryCounts()
        vehicleEventOutboxDao.fixNextAttemptAt()
        deviceHealthOutboxDao.fixRetryCounts()
        deviceHealthOutboxDao.fixNextAttemptAt()

        // Reset any in-flight items back to FAILED.
        genericSyncDao.resetAllInFlightToFailed(now)
        invoiceSyncDao.resetAllInFlightToFailed(now)
        paymentSyncDao.resetAllInFlightToFailed(now)
        repairOrderSyncDao.resetAllInFlightToFailed(now)
        vehicleEventOutboxDao.resetAllInFlightToFailed(now)
        deviceHealthOutboxDao.resetAllInFlightToFailed(now)

        // Any exception from here or from an earlier DAO call ends recovery, and the later steps
        // do not run.
        normalizeDataAfterMigration(now)
        syncLog("startup queue recovery normalized legacy rows")
        // A failed reconcile is ignored; the heal steps below still run.
        runCatching {
            reconcileResolvedRepairOrderStatusSync()
        }
        // Heal due-later close status failures and misclassified repair-transition conflicts.
        healDueLaterCloseStatusFailures(now)
        healMisclassifiedRepairTransitionConflicts(now)
        // Heal repair status version conflicts.
        healRepairStatusVersionConflicts(now)
        // Runs last, after every heal step has finished on the same rows.
        recoverStaleSyncQueue()
    }

    // Marks rows retried too often as dead, then purges orphaned and invalid sync rows.
    private suspend fun normalizeDataAfterMigration(now: Long = System.currentTimeMillis()) {
        syncLog("post-migration normalization begin")
        // The same MAX_SYNC_RETRIES as the retryCount filter in recoverableGenericRecords.
        genericSyncDao.markOverRetriedAsDead(now, MAX_SYNC_RETRIES)
        invoiceSyncDao.markOverRetriedAsDead(now, MAX_SYNC_RETRIES)
        paymentSyncDao.markOverRetriedAsDead(now, MAX_SYNC_RETRIES)
        repairOrderSyncDao.markOverRetriedAsDead(now, MAX_SYNC_RETRIES)
        vehicleEventOutboxDao.markOverRetriedAsDead(now, MAX_SYNC_RETRIES)
        deviceHealthOutboxDao.markOverRetriedAsDead(now, MAX_SYNC_RETRIES)
        invoiceSyncDao.deleteOrphanedRecords()
        paymentSyncDao.deleteOrphanedRecords()
        paymentSyncDao.deleteNonPositiveRecords()
        repairOrderSyncDao.deleteOrphanedRecords()
        genericSyncDao.deleteOrphanedCustomerRows()
        genericSyncDao.deleteOrphanedVehicleRows()
        genericSyncDao.deleteOrphanedRepairOrderRows()
        genericSyncDao.deleteOrphanedRepairOrderItemRows()
        genericSyncDao.deleteOrphanedPartRows()
        syncLog("post-migration normalization complete")
    }

    // Reloads transitions once per unresolved repair order; failures are ignored.
    private suspend fun reconcileResolvedRepairOrderStatusSync() {
        val candidates: List<RepairOrderSyncEntity> = repairOrderSyncDao.listByStatus("PENDING") +
            repairOrderSyncDao.listByStatus("FAILED") +
            repairOrderSyncDao.listByStatus("CONFLICT") +
            repairOrderSyncDao.listByStatus("DEAD")
        // An order can appear under several statuses, so distinctBy keeps its first row and loads
        // its transitions only once.
        candidates.distinctBy { it.repairOrderId }.forEach { sync ->
            runCatching {
                // runCatching drops each order's failure so the remaining orders are still
                // reloaded.
                loadRepairOrderTransitions(sync.repairOrderId)
            }
        }
    }

    private suspend fun recoverableGenericRecords(): List<GenericSyncEntity> {
        val pending = genericSyncDao.listByStatus("PENDING")
        val retryableFailed = genericSyncDao.listByStatus("FAILED")
            .filter { shouldRetryGenericFailure(it) && it.retryCount < MAX_SYNC_RETRIES }
        // Sorting by id merges both lists into one order instead of putting all pending rows
        // first: pending 5 and 9 with failed 7 gives 5, 7, 9.
        return (pending + retryableFailed).sortedBy { it.id }
    }


    private suspend fun recoverableInvoiceRecords(): List<InvoiceSyncEntity> {
        val pending = invoiceSyncDao.listByStatus("PENDING")
        // Failed records with three or more retries are left out here, so they stay FAILED and
        // this method never returns them again.
        val failed = invoiceSyncDao.listByStatus("FAILED")
            .filter { it.retryCount < MAX_SYNC_RETRIES }
        // sortedBy is stable, so pending records stay ahead of failed ones with the same
        // retryCount, and the least-tried records come first.
        return (pending + failed).sortedBy { it.retryCount }
    }

    private suspend fun recoverablePaymentRecords(): List<PaymentSyncEntity> {
        val pending = paymentSyncDao.listByStatus("PENDING")
        val failed = paymentSyncDao.listByStatus("FAILED")
            .filter { it.retryCount < MAX_SYNC_RETRIES }
        return (pending + failed).sortedBy { it.retryCount }
    }

    private suspend fun recoverableRepairOrderRecords(): List<RepairOrderSyncEntity> {
        val pending = repairOrderSyncDao.listByStatus("PENDING")
        val failed = repairOrderSyncDao.listByStatus("FAILED")
            .filter { it.retryCount < MAX_SYNC_RETRIES }
        return (pending + failed).sortedBy { it.retryCount }
    }

    private suspend fun recoverableVehicleEventOutboxRecords(): List<VehicleEventOutboxEntity> {
        val pending = vehicleEventOutboxDao.listByStatus("PENDING")
        val now = System.currentTimeMillis()
        // Failed records are only picked up once their retry time has passed
        val failed = vehicleEventOutboxDao.listReadyByStatus("FAILED", now)
            .filter { it.retryCount < MAX_SYNC_RETRIES }
        return (pending + failed).sortedBy { it.retryCount }
    }

    private suspend fun recoverableDeviceHealthOutboxRecords(): List<DeviceHealthOutboxEntity> {
        // Pending records are returned whatever their retry time; only the FAILED query takes now.
        val pending = deviceHealthOutboxDao.listByStatus("PENDING")
        val now = System.currentTimeMillis()
        val failed = deviceHealthOutboxDao.listReadyByStatus("FAILED", now)
            .filter { it.retryCount < MAX_SYNC_RETRIES }
        return (pending + failed).sortedBy { it.retryCount }
    }

    private suspend fun enqueueVehicleEventOutbox(
        id: String,
        vehicleId: String,
        eventType: String,
        sourceType: String,
        sourceEntityId: String,
        payload: String,
        createdAt: Long = System.currentTimeMillis()
    ) {
        // A new sequence value is drawn on every call, even when the upsert replaces a record with
        // an existing id.
        val sequence = syncStateStore.nextVehicleEventSequence()
        // New records start PENDING with retryCount 0, and createdAt fills all three timestamp
        // fields.
        val record = VehicleEventOutboxEntity(
            id,
            vehicleId,
            eventType,
            "ANDROID",
            1,
            sequence,
            sourceType,
            sourceEntityId,
            payload,
            "PENDING",
            0,
            null,
            createdAt,
            createdAt,
            createdAt
        )
        vehicleEventOutboxDao.upsert(record)
        syncLog("enqueue vehicle event outbox: $eventType vehicle=$vehicleId source=$sourceType seq=$sequence")
    }

    // Deterministic id, so the same status change always maps to the same mutation
    private fun repairStatusClientMutationId(record: RepairOrderSyncEntity): String {
        val seed = "${record.repairOrderId}:${record.toStatus}:${record.createdAt}"
        // nameUUIDFromBytes gives a name-based (MD5, version 3) UUID, so equal seeds always give
        // equal ids; toByteArray encodes as UTF-8.
        return UUID.nameUUIDFromBytes(seed.toByteArray()).toString()
    }

    /**
     * This seed must match the record overload exactly, or the two paths give different ids for
     * the same change.
     */
    private fun repairStatusClientMutationId(
        repairOrderId: String,
        toStatus: String,
        createdAt: Long
    ): String {
        val seed = "$repairOrderId:$toStatus:$createdAt"
        return UUID.nameUUIDFromBytes(seed.toByteArray()).toString()
    }

    /**
     * Turns one successfully synced generic record into at most one vehicle event. Any other
     * entity type or operation, an unparseable payload or a missing local row emits nothing. The
     * event reuses the record's id and creation time.
     */
    private suspend fun emitVehicleEventOutboxForGenericSuccess(record: GenericSyncEntity) {
        if (record.entityType == "VEHICLE" && record.operation == "UPDATE") {
            val vehicle = vehicleDao.findById(record.entityId) ?: return
            enqueueVehicleEventOutbox(
                id = record.id,
                vehicleId = vehicle.id,
                eventType = "VEHICLE_UPDATED",
                sourceType = "VEHICLE",
                sourceEntityId = vehicle.id,
                payload = vehicleEventPayloadAdapter.toJson(
                    VehicleUpdatedEventPayload(
                        vehicleId = vehicle.id,
                        plateNumber = vehicle.plateNumber,
                        customerId = vehicle.customerId,
                        make = vehicle.make,
                        model = vehicle.model,
                        year = vehicle.year,
                        vin = vehicle.vin,
                        ownerName = null,
                        ownerPhone = null
                    )
                ),
                createdAt = record.createdAt
            )
            return
        }

        if (record.entityType == "VEHICLE_PROFILE" && record.operation == "ENRICH") {
            val payload = vehicleProfilePayloadAdapter.fromJson(record.payload) ?: return
            val vehicle = vehicleDao.findById(record.entityId) ?: return
            enqueueVehicleEventOutbox(
                id = record.id,
                vehicleId = vehicle.id,
                eventType = "VEHICLE_PROFILE_UPDATED",
                sourceType = "VEHICLE",
                sourceEntityId = vehicle.id,
                payload = vehicleEventPayloadAdapter.toJson(
                    VehicleUpdatedEventPayload(
                        vehicleId = vehicle.id,
                        plateNumber = vehicle.plateNumber,
                        customerId = vehicle.customerId,
                        make = payload.make ?: vehicle.make,
                        model = payload.model ?: vehicle.model,
                        year = payload.year ?: vehicle.year,
                        vin = payload.vin ?: vehicle.vin,
                        ownerName = payload.ownerName,
                        ownerPhone = payload.ownerPhone
                    )
                ),
                createdAt = record.createdAt
            )
            return
        }

        if (record.entityType == "REPAIR_ORDER" && record.operation == "UPDATE") {
            val payload = repairOrderPayloadAdapter.fromJson(record.payload) ?: return
            // Only check-in fields or mileage make a repair order update relevant to the vehicle.
            // Any other edit, such as a status-only update, emits no event.
            val hasVehicleContextChange = payload.checkInBodyCondition != null ||
                payload.checkInColor != null ||
                payload.checkInNotes != null ||
                payload.mileage != null
            if (!hasVehicleContextChange) return

            val repairOrder = repairOrderDao.findById(record.entityId) ?: return
            enqueueVehicleEventOutbox(
                id = record.id,
                vehicleId = repairOrder.vehicleId,
                eventType = "CHECK_IN_RECORDED",
                sourceType = "REPAIR_ORDER",
                sourceEntityId = repairOrder.id,
                payload = checkInEventPayloadAdapter.toJson(
                    CheckInRecordedEventPayload(
                        repairOrderId = repairOrder.id,
                        mileage = payload.mileage ?: repairOrder.mileage,
                        bodyCondition = payload.checkInBodyCondition ?: repairOrder.checkInBodyCondition,
                        color = payload.checkInColor ?: repairOrder.checkInColor,
                        notes = payload.checkInNotes ?: repairOrder.checkInNotes
                    )
                ),
                createdAt = record.createdAt
            )
        }
    }

    private suspend fun emitVehicleEventOutboxForPaymentSuccess(record: PaymentSyncEntity) {
        val invoice = invoiceDao.findById(record.invoiceId) ?: return
        // Payments on invoices that are not tied to a vehicle produce no vehicle event.
        val vehicleId = invoice.vehicleId ?: return
        // The client mutation id becomes the event id, so a payment without one emits no event.
        val clientMutationId = record.clientMutationId ?: return
        enqueueVehicleEventOutbox(
            id = clientMutationId,
            vehicleId = vehicleId,
            eventType = "PAYMENT_COLLECTED",
            sourceType = "PAYMENT",
            sourceEntityId = record.invoiceId,
            payload = paymentEventPayloadAdapter.toJson(
                PaymentCollectedEventPayload(
                    invoiceId = record.invoiceId,
                    amount = record.amount,
                    method = record.method,
                    referenceNumber = record.referenceNumber
                )
            ),
            createdAt = record.createdAt
        )
    }

    private suspend fun emitVehicleEventOutboxForRepairStatusSuccess(record: RepairOrderSyncEntity) {
        // Only a change to DELIVERED or CLOSED, in any letter case, counts as closing the job.
        // Every other target status is ignored.
        if (!record.toStatus.equals("DELIVERED", ignoreCase = true) &&
            !record.toStatus.equals("CLOSED", ignoreCase = true)
        ) {
            return
        }
        val repairOrder = repairOrderDao.findById(record.repairOrderId) ?: return
        // A repair order without a vehicle has no timeline to post to, so it is skipped.
        val vehicleId = repairOrder.vehicleId ?: return
        enqueueVehicleEventOutbox(
            id = repairStatusClientMutationId(record),
            vehicleId = vehicleId,
            eventType = "JOB_CLOSED",
            sourceType = "REPAIR_ORDER",
            sourceEntityId = record.repairOrderId,
            payload = jobClosedEventPayloadAdapter.toJson(
                JobClosedEventPayload(
                    repairOrderId = record.repairOrderId,
                    status = record.toStatus,
                    reason = record.reason
                )
            ),
            createdAt = record.createdAt
        )
    }

    /**
     * Reconciles the queued item operations of one repair order with its local items. Entries
     * whose item is gone are dropped, and stalled entries are re-queued.
     */
    suspend fun healRepairOrderItemSyncState(repairOrderId: String) {
        // A failed refresh is ignored; healing then works on the local state.
        runCatching { pullLatestSnapshot() }
        // If the order is not held locally, nothing is healed.
        val freshOrder = repairOrderDao.findById(repairOrderId) ?: return
        val freshItems = repairOrderItemDao.listByRepairOrder(repairOrderId)
        // Entries in any other status are never touched here.
        val pending = genericSyncDao.listByStatus("PENDING") +
            genericSyncDao.listByStatus("IN_FLIGHT") +
            genericSyncDao.listByStatus("FAILED") +
            genericSyncDao.listByStatus("CONFLICT") +
            genericSyncDao.listByStatus("DEAD")
        // Entries are replayed oldest first by createdAt, whichever status query returned them.
        // Entries whose payload parses to null are skipped.
        pending
            .filter { entity ->
                entity.entityType == "REPAIR_ORDER_ITEM" &&
                    repairOrderItemPayloadAdapter.fromJson(entity.payload)?.repairOrderId == repairOrderId
            }
            .sortedBy { it.createdAt }
            .forEach { entity ->
                val payload = repairOrderItemPayloadAdapter.fromJson(entity.payload) ?: return@forEach
                // Queue entries that are not pending are re-queued with the current versions.
                when (entity.operation) {
                    "CREATE" -> {
                        // A create whose fields already match a local item with another id is
                        // treated as already materialized, so its queue entry is dropped. This
                        // check runs before the lookup by the entry's own id.
                        val materializedItem = freshItems.firstOrNull { item ->
                            item.id != entity.entityId && repairOrderItemMatchesPayload(item, payload)
                        }
                        if (materializedItem != null) {
                            genericSyncDao.deleteById(entity.id)
                            return@forEach
                        }
                        // A create for an item that is no longer held locally is dropped.
                        if (freshItems.none { it.id == entity.entityId }) {
                            genericSyncDao.deleteById(entity.id)
                            return@forEach
                        }
                        // Pending entries are left untouched. Other entries restart with zero
                        // retries and no error or last attempt.
                        if (entity.syncStatus != "PENDING") {
                            val healed = entity.copy(
                                payload = repairOrderItemPayloadAdapter.toJson(
                                    payload.copy(
                                        expectedOrderVersion = freshOrder.version.coerceAtLeast(1)
                                    )
                                ),
                                syncStatus = "PENDING",
                                retryCount = 0,
                                lastErrorCode = null,
                                updatedAt = System.currentTimeMillis()
                            )
                            genericSyncDao.update(healed)
                            syncLog("repair-item queue healed: CREATE entity=${entity.entityId}")
                        }
                    }
                    "UPDATE" -> {
                        val currentItem = freshItems.firstOrNull { it.id == entity.entityId }
                        if (currentItem == null) {
                            genericSyncDao.deleteById(entity.id)
                            return@forEach
                        }
                        if (entity.syncStatus != "PENDING") {
                            // Updates are re-queued against the item's current local version. An
                            // item at version 0 is sent as expecting version 1.
                            val healed = entity.copy(
                                payload = repairOrderItemPayloadAdapter.toJson(
                                    payload.copy(
                                        expectedOrderVersion = freshOrder.version.coerceAtLeast(1),
                                        expectedItemVersion = currentItem.version.coerceAtLeast(1)
                                    )
                                ),
                                syncStatus = "PENDING",
                                retryCount = 0,
                                lastErrorCode = null,
                                updatedAt = System.currentTimeMillis()
                            )
                            genericSyncDao.update(healed)
                            syncLog("repair-item queue healed: UPDATE entity=${entity.entityId}")
                        }
                    }
                    "DELETE" -> {
                        val currentItem = freshItems.firstOrNull { it.id == entity.entityId }
                        if (currentItem == null) {
                            genericSyncDao.deleteById(entity.id)
                            return@forEach
                        }
                        if (entity.syncStatus != "PENDING") {
                            // Unlike UPDATE, a delete keeps the item version it was queued with,
                            // and falls back to 1 when that is null.
                            val healed = entity.copy(
                                payload = repairOrderItemPayloadAdapter.toJson(
                                    payload.copy(
                                        expectedOrderVersion = freshOrder.version.coerceAtLeast(1),
                                        expectedItemVersion = payload.expectedItemVersion ?: 1
                                    )
                                ),
                                syncStatus = "PENDING",
                                retryCount = 0,
                                lastErrorCode = null,
                                updatedAt = System.currentTimeMillis()
                            )
                            genericSyncDao.update(healed)
                            syncLog("repair-item queue healed: DELETE entity=${entity.entityId}")
                        }
                    }
                }
            }
    }


    // Parca kullanimini yerel stoktan duser; eksiye dusen stoklari 0'da sinirlar.
    suspend fun reflectLocalRepairPartUsage(partId: String, quantity: Double) {
        val part = partDao.findById(partId) ?: return
        // toInt truncates toward zero, so 2.7 removes 2 units and anything under 1, zero or
        // negative leaves stock unchanged.
        val qty = quantity.toInt()
        if (qty <= 0) return
        partDao.upsert(part.copy(currentStock = (part.currentStock - qty).coerceAtLeast(0), updatedAt = System.currentTimeMillis()))
    }

    /**
     * Adds back with no upper bound, so this is not an exact inverse once the deduction was
     * clamped: stock 1, use 3 gives 0, restore 3 gives 3.
     */
    suspend fun restoreLocalRepairPartUsage(partId: String, quantity: Double) {
        val part = partDao.findById(partId) ?: return
        val qty = quantity.toInt()
        if (qty <= 0) return
        partDao.upsert(part.copy(currentStock = part.currentStock + qty, updatedAt = System.currentTimeMillis()))
    }

    /**
     * Pending sync and outbox entries are cleared first, so no queued change outlives the records
     * removed below.
     */
    private suspend fun clearLocalStateForFreshSession() {
        paymentSyncDao.clearAll()
        invoiceSyncDao.clearAll()
        repairOrderSyncDao.clearAll()
        genericSyncDao.clearAll()
        vehicleEventOutboxDao.clearAll()

        paymentDao.clearAll()
        invoiceDao.clearAll()
        repairOrderItemDao.clearAll()
        repairOrderDao.clearAll()
        vehicleDao.clearAll()
        customerDao.clearAll()
        inventoryTransactionDao.clearAll()
        partDao.clearAll()
        deviceHealthOutboxDao.clearAll()
    }

    /**
     * Pushes a queued repair order status transition to the server and settles its local sync record.
     */
    private suspend fun syncRepairOrderMutation(
        record: RepairOrderSyncEntity,
        allowVersionRefreshRetry: Boolean = true
    ): MutationSyncOutcome {
        // Only status transitions can be replayed; any other operation is marked failed at once,
        // with no network call.
        if (record.operation != "STATUS_TRANSITION") {
            return markRepairOrderFailed(record, "UNSUPPORTED_OPERATION")
        }
        // The record is stored as IN_FLIGHT before any network call. Every handled outcome below
        // then overwrites it with a settled status.
        val inFlightRecord = record.copy(
            syncStatus = "IN_FLIGHT",
            updatedAt = System.currentTimeMillis()
        )
        repairOrderSyncDao.update(inFlightRecord)
        syncLog(
            "repair mutation in-flight: ${record.operation} " +
                "repair=${record.repairOrderId} retry=${record.retryCount}"
        )
        // Deferral does not raise retryCount, so waiting on financial syncs never pushes the
        // record toward DEAD.
        if (shouldDeferRepairStatusUntilFinancialSync(inFlightRecord)) {
            repairOrderSyncDao.update(
                inFlightRecord.copy(
                    syncStatus = "PENDING",
                    lastErrorCode = "DEPENDENCY_PENDING",
                    updatedAt = System.currentTimeMillis()
                )
            )
            syncLog(
                "repair mutation deferred until financial syncs: ${record.operation} " +
                    "repair=${record.repairOrderId} target=${record.toStatus}"
            )
            return MutationSyncOutcome.DEFERRED
        }
        val response = try {
            api.transitionRepairOrderStatus(
                record.repairOrderId,
                com.belterix.data.remote.TransitionRepairOrderStatusRequest(
                    toStatus = record.toStatus,
                    expectedVersion = record.expectedVersion,
                    reason = record.reason,
                    clientMutationId = repairStatusClientMutationId(record)
                )
            )
        } catch (e: Throwable) {
            // Only errors that isOfflineSyncableError accepts are parked for a later attempt. Any
            // other error propagates to the caller.
            if (!isOfflineSyncableError(e)) {
                throw e
            }
            return deferRepairOrderTransportFailure(inFlightRecord, e)
        }
        return if (response.isSuccessful) {
            val body = response.body()
            // An empty success body is taken as the server applying exactly what was requested, at
            // the expected version.
            val authoritativeVersion = body?.version ?: record.expectedVersion
            val authoritativeStatus = body?.status ?: record.toStatus
            applyAuthoritativeRepairStatus(record.repairOrderId, authoritativeStatus, authoritativeVersion)
            repairOrderSyncDao.update(
                inFlightRecord.copy(
                    syncStatus = "SYNCED",
                    serverVersion = authoritativeVersion,
                    lastErrorCode = null,
                    updatedAt = System.currentTimeMillis()
                )
            )
            // The server may report a status other than the requested one. The vehicle event is
            // emitted only when the requested status was actually applied.
            if (authoritativeStatus.equals(record.toStatus, ignoreCase = true)) {
                emitVehicleEventOutboxForRepairStatusSuccess(record)
            }
            syncLog(
                "repair mutation success: ${record.operation} " +
                    "repair=${record.repairOrderId} requested=${record.toStatus} applied=$authoritativeStatus"
            )
            MutationSyncOutcome.SYNCED
        } else {
            val apiError = parseApiError(response)
            val code = apiError.code ?: "UNKNOWN"
            syncLog(
                "repair mutation failed: ${record.operation} " +
                    "repair=${record.repairOrderId} code=$code"
            )
            // Transient server errors are handled before any conflict analysis. They raise
            // retryCount and report DEFERRED until nextFailureStatus returns DEAD, which reports
            // FAILED.
            retryableServerErrorCode(response.code(), code)?.let { errorCode ->
                val nextRetryCount = record.retryCount + 1
                val nextStatus = nextFailureStatus(
                    retryCount = nextRetryCount
                )
                repairOrderSyncDao.update(
                    inFlightRecord.copy(
                        syncStatus = nextStatus,
                        retryCount = nextRetryCount,
                        lastErrorCode = errorCode,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                if (nextStatus == "DEAD") {
                    enqueueDeadMutationHealth(
                        mutationId = repairStatusClientMutationId(record),
                        entityType = "REPAIR_ORDER",
                        entityId = record.repairOrderId,
                        operation = record.operation,
                        retryCount = nextRetryCount,
                        errorCode = errorCode
                    )
                }
                syncLog(
                    "repair mutation deferred after transient server failure: ${record.operation} " +
                        "repair=${record.repairOrderId} code=$errorCode"
                )
                return if (nextStatus == "DEAD") {
                    MutationSyncOutcome.FAILED
                } else {
                    MutationSyncOutcome.DEFERRED
                }
            }
            // If the transitions cannot be loaded, they count as none allowed. That turns off both
            // the refreshed-version retry and the intermediate hop.
            val transitions = runCatching { loadRepairOrderTransitions(record.repairOrderId) }
                .getOrDefault(emptyList())
            val localRepairOrder = repairOrderDao.findById(record.repairOrderId)
            // The version is taken from the local row first, then from a server fetch, then from
            // the error body.
            val retryVersion = localRepairOrder?.version
                ?: fetchServerRepairOrderVersion(record.repairOrderId)
                ?: apiError.currentVersion
            val currentStatus = localRepairOrder?.status
            val targetAllowed = transitions.any {
                it.allowed && it.toStatus.equals(record.toStatus, ignoreCase = true)
            }
            // The server already holds the requested status.
            if (currentStatus.equals(record.toStatus, ignoreCase = true) && retryVersion != null) {
                applyAuthoritativeRepairStatus(record.repairOrderId, record.toStatus, retryVersion)
                repairOrderSyncDao.update(
                    inFlightRecord.copy(
                        expectedVersion = retryVersion,
                        syncStatus = "SYNCED",
                        serverVersion = retryVersion,
                        lastErrorCode = null,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                syncLog(
                    "repair mutation resolved from authoritative server state: ${record.operation} " +
                        "repair=${record.repairOrderId}"
                )
                return MutationSyncOutcome.SYNCED
            }
            // When currentStatus is null, the status applied locally falls back to DELIVERED.
            if (isObsoleteDueLaterCloseTransition(currentStatus, record.toStatus, transitions) &&
                retryVersion != null
            ) {
                applyAuthoritativeRepairStatus(record.repairOrderId, currentStatus ?: "DELIVERED", retryVersion)
                repairOrderSyncDao.update(
                    inFlightRecord.copy(
                        expectedVersion = retryVersion,
                        syncStatus = "SYNCED",
                        serverVersion = retryVersion,
                        lastErrorCode = null,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                syncLog(
                    "repair mutation retired obsolete due-later close: repair=${record.repairOrderId} " +
                        "current=$currentStatus target=${record.toStatus}"
                )
                return MutationSyncOutcome.SYNCED
            }
            // A conflict is recognised by the error code, by HTTP 409, or by the message text. Any
            // one of the three is enough.
            val isVersionConflict = code == "VERSION_CONFLICT" ||
                response.code() == 409 ||
                apiError.message?.contains("Version mismatch", ignoreCase = true) == true
            // A retry with a refreshed version needs a positive version and a transition to the
            // exact target that the server allows. It is also refused on a call that is already
            // such a retry.
            val canRetryWithRefreshedVersion = allowVersionRefreshRetry &&
                retryVersion != null && retryVersion > 0 && targetAllowed
            // The hop only counts when it differs from the target and the server allows it.
            val nextHop = nextRepairStatusHop(currentStatus, record.toStatus)
            // An allowed intermediate status on the way to the target can be applied first.
            val canAdvanceIntermediateHop = allowVersionRefreshRetry && retryVersion != null &&
                !nextHop.isNullOrBlank() &&
                !nextHop.equals(record.toStatus, ignoreCase = true) &&
                transitions.any { it.allowed && it.toStatus.equals(nextHop, ignoreCase = true) }
            // Without a conflict and with no way forward, the failure counts toward the retry
            // limit and is reported as FAILED.
            if (!isVersionConflict && !canRetryWithRefreshedVersion && !canAdvanceIntermediateHop) {
                val nextRetryCount = record.retryCount + 1
                val nextStatus = nextFailureStatus(
                    retryCount = nextRetryCount
                )
                repairOrderSyncDao.update(
                    inFlightRecord.copy(
                        syncStatus = nextStatus,
                        retryCount = nextRetryCount,
                        lastErrorCode = code,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                if (nextStatus == "DEAD") {
                    enqueueDeadMutationHealth(
                        mutationId = repairStatusClientMutationId(record),
                        entityType = "REPAIR_ORDER",
                        entityId = record.repairOrderId,
                        operation = record.operation,
                        retryCount = nextRetryCount,
                        errorCode = code
                    )
                }
                return MutationSyncOutcome.FAILED
            }
            if (canAdvanceIntermediateHop) {
                // canAdvanceIntermediateHop already requires both values to be non-null.
                val hopStatus = nextHop!!
                val hopExpectedVersion = retryVersion!!
                val hopResponse = try {
                    api.transitionRepairOrderStatus(
                        record.repairOrderId,
                        TransitionRepairOrderStatusRequest(
                            toStatus = hopStatus,
                            expectedVersion = hopExpectedVersion,
                            reason = record.reason,
                            clientMutationId = repairStatusClientMutationId(
                                record.repairOrderId,
                                hopStatus,
                                record.createdAt
                            )
                        )
                    )
                } catch (e: Throwable) {
                    if (!isOfflineSyncableError(e)) {
                        throw e
                    }
                    return deferRepairOrderTransportFailure(inFlightRecord, e)
                }
                // If the hop is rejected, control falls through to the conflict handling below,
                // using the version read before the hop.
                if (hopResponse.isSuccessful) {
                    val hopVersion = hopResponse.body()?.version ?: hopExpectedVersion
                    applyAuthoritativeRepairStatus(record.repairOrderId, hopStatus, hopVersion)
                    val nextStepRecord = inFlightRecord.copy(
                        expectedVersion = hopVersion,
                        syncStatus = "PENDING",
                        serverVersion = hopVersion,
                        lastErrorCode = null,
                        updatedAt = System.currentTimeMillis()
                    )
                    // Upsert stores the new version as the expected version before the recursive
                    // call. If that call is interrupted, the record resumes from after the hop.
                    repairOrderSyncDao.upsert(nextStepRecord)
                    syncLog(
                        "repair mutation advanced intermediate step: repair=${record.repairOrderId} " +
                            "current=${currentStatus ?: "unknown"} next=$hopStatus " +
                            "target=${record.toStatus} version=$hopVersion"
                    )
                    // The call keeps retryCount and uses the default allowVersionRefreshRetry of
                    // true, so each successful hop allows one more refreshed-version retry.
                    return syncRepairOrderMutation(nextStepRecord)
                }
            }
            // The conflict is recorded together with the freshest known version. The two-argument
            // nextFailureStatus form is used only for this path.
            if (!canRetryWithRefreshedVersion) {
                val nextRetryCount = record.retryCount + 1
                val nextStatus = nextFailureStatus(nextRetryCount, true)
                repairOrderSyncDao.update(
                    inFlightRecord.copy(
                        syncStatus = nextStatus,
                        retryCount = nextRetryCount,
                        serverVersion = retryVersion,
                        lastErrorCode = "VERSION_CONFLICT",
                        updatedAt = System.currentTimeMillis()
                    )
                )
                if (nextStatus == "DEAD") {
                    enqueueDeadMutationHealth(
                        mutationId = repairStatusClientMutationId(record),
                        entityType = "REPAIR_ORDER",
                        entityId = record.repairOrderId,
                        operation = record.operation,
                        retryCount = nextRetryCount,
                        errorCode = "VERSION_CONFLICT"
                    )
                }
                return MutationSyncOutcome.CONFLICT
            }
            // retryCount is left unchanged on purpose, so a refreshed-version retry does not count
            // as a failure.
            val refreshedVersion = retryVersion!!
            val retryRecord = inFlightRecord.copy(
                expectedVersion = refreshedVersion,
                syncStatus = "PENDING",
                retryCount = record.retryCount,
                serverVersion = refreshedVersion,
                lastErrorCode = null,
                updatedAt = System.currentTimeMillis()
            )
            repairOrderSyncDao.upsert(retryRecord)
            syncLog(
                "repair mutation retry with refreshed version: ${record.operation} " +
                    "repair=${record.repairOrderId} expected=$refreshedVersion " +
                    "status=${currentStatus ?: "unknown"}"
            )
            // allowVersionRefreshRetry = false stops a second version conflict from starting
            // another refresh. That conflict ends as CONFLICT or FAILED instead.
            syncRepairOrderMutation(retryRecord, allowVersionRefreshRetry = false)
        }
    }


    /** Next single status step from [current] toward [target], or null when no path exists. */
    private fun nextRepairStatusHop(current: String?, target: String?): String? {
        // Matching ignores case and the result is always uppercase; a null status on either side
        // is treated like a missing path.
        val c = current?.uppercase() ?: return null
        val t = target?.uppercase() ?: return null
        // Returns the target rather than null once it is reached, so repeated hops settle on it.
        if (c == t) return t
        // Repeated hops from IN_PROGRESS to CLOSED give COMPLETED, then DELIVERED, then CLOSED.
        return when (c) {
            "DRAFT", "CREATED" -> when (t) {
                "IN_PROGRESS", "WAITING_PARTS", "COMPLETED", "DELIVERED", "INVOICED", "CLOSED" -> "IN_PROGRESS"
                "CANCELLED" -> "CANCELLED"
                else -> null
            }
            "IN_PROGRESS" -> when (t) {
                "WAITING_PARTS" -> "WAITING_PARTS"
                "COMPLETED", "DELIVERED", "INVOICED", "CLOSED" -> "COMPLETED"
                "CANCELLED" -> "CANCELLED"
                else -> null
            }
            "WAITING_PARTS" -> when (t) {
                "IN_PROGRESS", "COMPLETED", "DELIVERED", "INVOICED", "CLOSED" -> "IN_PROGRESS"
                "CANCELLED" -> "CANCELLED"
                else -> null
            }
            "COMPLETED" -> when (t) {
                "DELIVERED", "CLOSED" -> "DELIVERED"
                "IN_PROGRESS" -> "IN_PROGRESS"
                else -> null
            }
            "DELIVERED" -> if (t == "CLOSED") "CLOSED" else null
            "INVOICED" -> when (t) {
                "DELIVERED", "CLOSED" -> "DELIVERED"
                else -> null
            }
            else -> null
        }
    }

    // Returns true while a DELIVERED/CLOSED status change has to wait for the repair order's
    // invoice and payments to finish syncing.
    private suspend fun shouldDeferRepairStatusUntilFinancialSync(
        repairOrder: RepairOrderSyncEntity
    ): Boolean {
        // Comparison is case-insensitive, and other statuses are never deferred.
        val normalizedTargetStatus = repairOrder.toStatus.uppercase()
        if (normalizedTargetStatus !in setOf("DELIVERED", "CLOSED")) {
            return false
        }

        // A locally queued invoice does not count; fall back to the backend copy.
        val localInvoice =
            invoiceDao.findLatestByRepairOrderId(repairOrder.repairOrderId)
                ?.takeUnless { it.id.startsWith("queued-") }
                ?: run {
                    // With no remote invoice either, the status change waits.
                    val remoteInvoice = findRemoteInvoiceByRepairOrderId(repairOrder.repairOrderId)
                        ?: return true
                    upsertRemoteInvoice(remoteInvoice, repairOrder.repairOrderId)
                }

        val hasPendingInvoiceFinalization =
            buildList {
                addAll(genericSyncDao.listByStatus("PENDING"))
                addAll(genericSyncDao.listByStatus("FAILED"))
                addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
                addAll(genericSyncDao.listByStatus("CONFLICT"))
                addAll(genericSyncDao.listByStatus("DEAD"))
            }.any {
                it.entityType == "INVOICE" &&
                    it.operation == "CREATE_AND_FINALIZE" &&
                    it.entityId == repairOrder.repairOrderId
            }
        if (hasPendingInvoiceFinalization) {
            genericSyncDao.resolveActiveByKey(
                entityType = "INVOICE",
                entityId = repairOrder.repairOrderId,
                operation = "CREATE_AND_FINALIZE",
                updatedAt = System.currentTimeMillis()
            )
        }

        val paymentRecords =
            buildList {
                addAll(paymentSyncDao.listByStatus("PENDING"))
                addAll(paymentSyncDao.listByStatus("FAILED"))
                addAll(paymentSyncDao.listByStatus("IN_FLIGHT"))
                addAll(paymentSyncDao.listByStatus("CONFLICT"))
                addAll(paymentSyncDao.listByStatus("DEAD"))
            }
                .filter { paymentRecord ->
                    paymentRecord.invoiceId == localInvoice.id ||
                        paymentRecord.invoiceId.startsWith("queued-")
                }

        for (paymentRecord in paymentRecords) {
            var current = paymentRecord
            // Checked before rebinding, so a payment already in flight is never touched here.
            if (current.syncStatus == "IN_FLIGHT") {
                return true
            }

            // A null result keeps the record unchanged.
            current = rebindQueuedPaymentRecordIfNeeded(current) ?: current
            if (
                current.syncStatus in setOf("CONFLICT", "DEAD") &&
                current.lastErrorCode in
                    (RETRYABLE_SYNC_ERROR_CODES + PAYMENT_RECOVERY_ACTIONS)
            ) {
                // A retryable or recovery error code re-queues a CONFLICT or DEAD payment with a
                // fresh attempt count, so the sync below tries it again.
                current =
                    current.copy(
                        syncStatus = "PENDING",
                        retryCount = 0,
                        updatedAt = System.currentTimeMillis()
                    )
                paymentSyncDao.update(current)
            }

            val syncOutcome = syncPaymentMutation(current)
            // Any outcome other than SYNCED defers the status change, and the remaining payments
            // are not attempted.
            if (syncOutcome != MutationSyncOutcome.SYNCED) {
                return true
            }
        }

        // False only when every matching payment reported SYNCED, which includes having no
        // matching payments at all.
        return false
    }


    // Runs one queued generic mutation: defers it, sends it, or records the failure on the queued row.
    private suspend fun syncGenericMutation(entity: GenericSyncEntity): MutationSyncOutcome {
        // Repair order creates are sent with a refreshed payload; logs and reconciliation keep using the queued row.
        val original = entity
        val wireEntity =
            if (entity.entityType == "REPAIR_ORDER" && entity.operation == "CREATE") {
                refreshRepairOrderCreatePayload(entity) ?: entity
            } else {
                entity
            }
        // Both dependency checks run before the row is marked IN_FLIGHT, so a deferred mutation
        // never reaches the network and its retryCount stays unchanged.
        if (shouldDeferInvoiceUntilRepairStatusSync(wireEntity)) {
            genericSyncDao.update(
                wireEntity.copy(
                    syncStatus = "PENDING",
                    lastErrorCode = "DEPENDENCY_PENDING",
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            syncLog(
                "generic mutation deferred until repair status syncs: " +
                    "${wireEntity.entityType}.${wireEntity.operation} entity=${wireEntity.entityId}",
            )
            return MutationSyncOutcome.DEFERRED
        }
        if (shouldDeferGenericCreateUntilDependenciesSync(wireEntity)) {
            genericSyncDao.update(
                wireEntity.copy(
                    syncStatus = "PENDING",
                    lastErrorCode = "DEPENDENCY_PENDING",
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            syncLog(
                "generic mutation deferred until create dependencies sync: " +
                    "${wireEntity.entityType}.${wireEntity.operation} entity=${wireEntity.entityId}",
            )
            return MutationSyncOutcome.DEFERRED
        }
        // The row is marked IN_FLIGHT before the request. All later writes copy from this value,
        // so for repair order creates they store the refreshed payload.
        val inFlight = wireEntity.copy(syncStatus = "IN_FLIGHT", updatedAt = System.currentTimeMillis())
        genericSyncDao.update(inFlight)
        syncLog(
            "generic mutation in-flight: ${wireEntity.entityType}.${wireEntity.operation} " +
                "entity=${wireEntity.entityId} retry=${wireEntity.retryCount}",
        )

        val response = try {
            when (wireEntity.entityType) {
                "CUSTOMER" -> syncGenericCustomer(inFlight)
                "VEHICLE" -> syncGenericVehicle(inFlight)
                "REPAIR_ORDER" -> syncGenericRepairOrder(inFlight)
                "REPAIR_ORDER_ITEM" -> syncGenericRepairOrderItem(inFlight)
                "PART" -> syncGenericPart(inFlight)
                "INVOICE" -> syncGenericInvoice(inFlight)
                "ESTIMATE" -> syncGenericEstimate(inFlight)
                "TIME_LOG" -> syncGenericTimeLog(inFlight)
                "REMINDER" -> syncGenericReminder(inFlight)
                "VEHICLE_PROFILE" -> syncGenericVehicleProfile(inFlight)
                "INVENTORY_TXN" -> syncGenericInventoryTxn(inFlight)
                "RBAC_USER" -> syncGenericRbacUser(inFlight)
                else -> return markGenericFailed(inFlight, "UNSUPPORTED_ENTITY")
            }
        } catch (error: Throwable) {
            // Only offline-syncable errors are handled here. Any other throwable propagates with
            // the row still stored as IN_FLIGHT.
            if (!isOfflineSyncableError(error)) {
                throw error
            }
            return deferGenericTransportFailure(inFlight, error)
        }

        if (!response.isSuccessful) {
            val parsed = parseApiError(response)
            val errorCode = parsed.code ?: "UNKNOWN"
            syncLog(
                "generic mutation failed: ${original.entityType}.${original.operation} " +
                    "entity=${original.entityId} code=$errorCode",
            )
            // Re-read the row so that a result another worker has written is not overwritten by
            // this failure.
            val latest = genericSyncDao.findById(original.id)
            // Another worker may have finished this row while the request was in flight.
            if (latest?.syncStatus == "SYNCED") {
                syncLog(
                    "generic mutation already reconciled by parallel worker: " +
                        "${original.entityType}.${original.operation} entity=${original.entityId}",
                )
                return MutationSyncOutcome.SYNCED
            }
            // These resolvers run in order and the first non-null outcome is returned. They sit
            // before the retry and failure branches, which would otherwise count a resolvable
            // duplicate create or stale item version as a failed attempt.
            maybeResolveDuplicateVehicleCreate(inFlight, response, parsed)?.let { return it }
            maybeResolveDuplicateCustomerCreate(inFlight, response, parsed)?.let { return it }
            maybeRetryRepairOrderItemCreateWithRefreshedVersion(inFlight, response, parsed)?.let { return it }
            // A transient server error raises retryCount by one (for example 2 becomes 3), and
            // nextFailureStatus decides whether the row stays retryable or becomes DEAD. A DEAD
            // row is reported as FAILED rather than DEFERRED.
            retryableServerErrorCode(response.code(), errorCode)?.let { serverCode ->
                val nextRetry = original.retryCount + 1
                val status = nextFailureStatus(nextRetry)
                genericSyncDao.update(
                    inFlight.copy(
                        syncStatus = status,
                        retryCount = nextRetry,
                        lastErrorCode = serverCode,
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
                if (status == "DEAD") {
                    enqueueDeadMutationHealth(
                        inFlight.id,
                        inFlight.entityType,
                        inFlight.entityId,
                        inFlight.operation,
                        nextRetry,
                        serverCode,
                    )
                }
                syncLog(
                    "generic mutation deferred after transient server failure: ${original.entityType}.${original.operation} " +
                        "entity=${original.entityId} code=$serverCode",
                )
                return if (status == "DEAD") MutationSyncOutcome.FAILED else MutationSyncOutcome.DEFERRED
            }
            // Unlike the transient-error branch, this deferral leaves retryCount unchanged.
            if (shouldDeferRepairOrderUpdateUntilCreate(
                    inFlight,
                    response.code(),
                    errorCode,
                )
            ) {
                genericSyncDao.update(
                    inFlight.copy(
                        syncStatus = "PENDING",
                        lastErrorCode = "DEPENDENCY_PENDING",
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
                syncLog(
                    "generic mutation deferred until repair create syncs: ${original.entityType}.${original.operation} " +
                        "entity=${original.entityId}",
                )
                return MutationSyncOutcome.DEFERRED
            }
            // A conflict stores the server's current version from the error body. It always
            // returns CONFLICT, even when the row turns DEAD.
            if (errorCode == "VERSION_CONFLICT") {
                val nextRetry = original.retryCount + 1
                val status = nextFailureStatus(nextRetry, true)
                genericSyncDao.update(
                    inFlight.copy(
                        syncStatus = status,
                        retryCount = nextRetry,
                        serverVersion = parsed.currentVersion,
                        lastErrorCode = errorCode,
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
                if (status == "DEAD") {
                    enqueueDeadMutationHealth(
                        inFlight.id,
                        inFlight.entityType,
                        inFlight.entityId,
                        inFlight.operation,
                        nextRetry,
                        errorCode,
                    )
                }
                return MutationSyncOutcome.CONFLICT
            }
            // Every other error counts as a failed attempt and returns FAILED, whichever status
            // was stored.
            val nextRetry = original.retryCount + 1
            val status = nextFailureStatus(nextRetry)
            genericSyncDao.update(
                inFlight.copy(
                    syncStatus = status,
                    retryCount = nextRetry,
                    lastErrorCode = errorCode,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            if (status == "DEAD") {
                enqueueDeadMutationHealth(
                    inFlight.id,
                    inFlight.entityType,
                    inFlight.entityId,
                    inFlight.operation,
                    nextRetry,
                    errorCode,
                )
            }
            return MutationSyncOutcome.FAILED
        }

        // Create responses are reconciled before the row is marked SYNCED. A body that is not a
        // map is passed on as null.
        if (original.entityType == "CUSTOMER" && original.operation == "CREATE") {
            val body = response.body() as? Map<String, Any?>
            reconcileCreatedCustomer(original, body)
        } else if (original.entityType == "VEHICLE" && original.operation == "CREATE") {
            val body = response.body() as? Map<String, Any?>
            reconcileCreatedVehicle(original, body)
        } else if (original.entityType == "REPAIR_ORDER" && original.operation == "CREATE") {
            val body = response.body() as? Map<String, Any?>
            reconcileCreatedRepairOrder(original, body)
        }
        // This check is kept outside the chain above. The entity types differ, so at most one
        // reconcile call runs per mutation.
        if (original.entityType == "REPAIR_ORDER_ITEM" && original.operation == "CREATE") {
            val body = response.body() as? Map<String, Any?>
            reconcileCreatedRepairOrderItem(original, body)
        }

        genericSyncDao.update(
            inFlight.copy(
                syncStatus = "SYNCED",
                lastErrorCode = null,
                updatedAt = System.currentTimeMillis(),
            ),
        )
        // The outbox event is emitted only after the row is stored as SYNCED.
        emitVehicleEventOutboxForGenericSuccess(original)
        syncLog(
            "generic mutation success: ${original.entityType}.${original.operation} entity=${original.entityId}",
        )
        return MutationSyncOutcome.SYNCED
    }

    /**
     * A CREATE waits while its parent (customer for a vehicle, vehicle for a repair order) still
     * has an unsynced CREATE queued. An unreadable payload or a blank parent id never defers.
     */
    private suspend fun shouldDeferGenericCreateUntilDependenciesSync(record: GenericSyncEntity): Boolean {
        if (record.operation != "CREATE") return false

        return when (record.entityType) {
            "VEHICLE" -> {
                val payload = vehiclePayloadAdapter.fromJson(record.payload) ?: return false
                val customerId = payload.customerId?.trim().orEmpty()
                customerId.isNotBlank() && hasActiveGenericCreate("CUSTOMER", customerId)
            }
            "REPAIR_ORDER" -> {
                val payload = repairOrderPayloadAdapter.fromJson(record.payload) ?: return false
                val vehicleId = payload.vehicleId?.trim().orEmpty()
                vehicleId.isNotBlank() && hasActiveGenericCreate("VEHICLE", vehicleId)
            }
            else -> false
        }
    }

    private suspend fun hasActiveGenericCreate(entityType: String, entityId: String): Boolean {
        return genericSyncDao.listActiveByEntity(entityType, entityId).any {
            it.operation == "CREATE" && it.syncStatus != "SYNCED"
        }
    }

    private suspend fun maybeResolveDuplicateVehicleCreate(
        inFlight: GenericSyncEntity,
        response: Response<*>,
        parsed: ParsedSyncError,
    ): MutationSyncOutcome? {
        if (inFlight.entityType != "VEHICLE" || inFlight.operation != "CREATE") return null

        // Only treat the failure as a duplicate when the server reports a conflict or a duplicate-like message.
        val conflictLike = response.code() == 409 || parsed.code == "VERSION_CONFLICT" ||
            parsed.message?.contains("already", ignoreCase = true) == true ||
            parsed.message?.contains("duplicate", ignoreCase = true) == true
        // Any other failure returns null and is left to the caller's normal error handling.
        if (!conflictLike) return null

        val payload = vehiclePayloadAdapter.fromJson(inFlight.payload) ?: return null
        val normalizedPlate = payload.plateNumber?.trim()?.takeIf { it.isNotBlank() }?.let(::normalizeBdPlate)
            ?: return null
        // With no blank plate and a server match, the duplicate is reconciled. Otherwise null is
        // returned.
        val remote = findRemoteVehicleByPlate(normalizedPlate) ?: return null
        val localVehicleId = inFlight.entityId
        val now = System.currentTimeMillis()

        val existingLocal = vehicleDao.findById(localVehicleId)
        // The row is stored under the server id. Make and model come from the server, while
        // customer, year, VIN and version are kept from the local row.
        vehicleDao.upsert(
            VehicleEntity(
                id = remote.id,
                customerId = existingLocal?.customerId,
                make = remote.make,
                model = remote.model,
                year = existingLocal?.year,
                vin = existingLocal?.vin,
                plateNumber = remote.plateNumber?.takeIf { it.isNotBlank() } ?: normalizedPlate,
                version = existingLocal?.version ?: 1,
                updatedAt = now,
            ),
        )

        // Repair orders and their queued payloads are moved to the server id before the local row
        // is deleted, so nothing keeps pointing at the removed id.
        if (remote.id != localVehicleId) {
            repairOrderDao.rebindVehicleId(localVehicleId, remote.id, now)
            rebindQueuedRepairOrderVehicleReferences(localVehicleId, remote.id, now)
            vehicleDao.deleteById(localVehicleId)
        }

        // Marking the queued CREATE as SYNCED also ends the deferral of repair orders waiting on
        // this vehicle.
        genericSyncDao.update(inFlight.copy(syncStatus = "SYNCED", lastErrorCode = null, updatedAt = now))
        syncLog("vehicle create duplicate reconciled by plate: local=$localVehicleId remote=${remote.id} plate=$normalizedPlate")
        return MutationSyncOutcome.SYNCED
    }

    // Reconciles customer and vehicle records after a create request succeeds, swapping the local id
    // for the server id.
    private suspend fun reconcileCreatedCustomer(record: GenericSyncEntity, body: Map<String, Any?>?) {
        val payload = customerPayloadAdapter.fromJson(record.payload) ?: return
        // Without a string id in the response there is nothing to reconcile, and the local row
        // stays as is.
        val newId = body?.get("id") as? String ?: return
        val now = System.currentTimeMillis()
        val oldId = record.entityId
        val existing = customerDao.findById(oldId)
        // The server body wins per field. Otherwise the customer falls back to the queued payload,
        // and version falls back to the old row, then 1.
        customerDao.upsert(
            CustomerEntity(
                id = newId,
                name = (body["name"] as? String)?.takeIf { it.isNotBlank() } ?: payload.name ?: "",
                phone = normalizeBdPhoneOrNull(body["phone"] as? String) ?: normalizeBdPhoneOrNull(payload.phone),
                email = body["email"] as? String ?: payload.email,
                address = body["address"] as? String ?: payload.address,
                version = (body["version"] as? Number)?.toInt() ?: existing?.version ?: 1,
                updatedAt = (body["updatedAt"] as? String)?.let(::parseServerTimestamp) ?: now
            )
        )
        // Nothing left to rebind when the server kept the local id.
        if (newId == oldId) return
        vehicleDao.rebindCustomerId(oldCustomerId = oldId, newCustomerId = newId, updatedAt = now)
        // Queued, unsent vehicle records still carry oldId. They are rewritten too, or they would
        // later reach the server with a dead customer id.
        rebindQueuedVehicleCustomerReferences(oldId, newId, now)
        // Deleted only after the new row exists and both stored and queued references point at
        // newId, so nothing is left pointing at a missing customer.
        customerDao.deleteById(oldId)
        syncLog("customer create canonicalized on success: local=$oldId remote=$newId")
    }

    private suspend fun reconcileCreatedVehicle(record: GenericSyncEntity, body: Map<String, Any?>?) {
        val payload = vehiclePayloadAdapter.fromJson(record.payload) ?: return
        val newId = body?.get("id") as? String ?: return
        val now = System.currentTimeMillis()
        val oldId = record.entityId
        val existing = vehicleDao.findById(oldId)
        // Precedence here is the server body, then the current local row, then the queued payload.
        vehicleDao.upsert(
            VehicleEntity(
                id = newId,
                customerId = body["customerId"] as? String ?: existing?.customerId ?: payload.customerId,
                make = normalizeVehicleMake(body["make"] as? String ?: existing?.make ?: payload.make),
                model = normalizeVehicleModel(body["model"] as? String ?: existing?.model ?: payload.model),
                year = (body["year"] as? Number)?.toInt() ?: existing?.year ?: payload.year,
                vin = body["vin"] as? String ?: existing?.vin ?: payload.vin,
                plateNumber = body["plateNumber"] as? String ?: existing?.plateNumber ?: payload.plateNumber,
                version = (body["version"] as? Number)?.toInt() ?: existing?.version ?: 1,
                updatedAt = (body["updatedAt"] as? String)?.let(::parseServerTimestamp) ?: now
            )
        )
        // Nothing left to rebind when the server kept the local id.
        if (newId == oldId) return
        repairOrderDao.rebindVehicleId(oldVehicleId = oldId, newVehicleId = newId, updatedAt = now)
        rebindQueuedRepairOrderVehicleReferences(oldId, newId, now)
        // Same order as for customers: stored and queued repair orders are rebound before oldId is
        // deleted.
        vehicleDao.deleteById(oldId)
        syncLog("vehicle create canonicalized on success: local=$oldId remote=$newId")
    }

    private suspend fun reconcileCreatedRepairOrder(record: GenericSyncEntity, body: Map<String, Any?>?) {
        // Any missing payload, body or server id leaves local data untouched.
        val payload = repairOrderPayloadAdapter.fromJson(record.payload) ?: return
        val response = body ?: return
        val remoteId = response["id"] as? String ?: return
        val now = System.currentTimeMillis()
        val localId = record.entityId
        val existing = repairOrderDao.findById(localId)
        val entity = RepairOrderEntity(
            id = remoteId,
            vehicleId = (response["vehicleId"] as? String) ?: existing?.vehicleId ?: payload.vehicleId.orEmpty(),
            complaint = (response["complaint"] as? String) ?: existing?.complaint ?: payload.complaint.orEmpty(),
            diagnosisIssuesJson = existing?.diagnosisIssuesJson ?: encodeDiagnosisIssuesJson(payload.diagnosisIssues),
            priority = (response["priority"] as? String) ?: existing?.priority ?: payload.priority ?: "NORMAL",
            status = (response["status"] as? String) ?: existing?.status ?: "DRAFT",
            mileage = (response["mileage"] as? Number)?.toInt() ?: existing?.mileage ?: payload.mileage,
            assignedTo = (response["assignedTo"] as? String) ?: existing?.assignedTo ?: payload.assignedTo,
            version = (response["version"] as? Number)?.toInt() ?: existing?.version ?: 1,
            createdAt = (response["createdAt"] as? String)
                ?.let { parseServerTimestamp(it) } ?: existing?.createdAt ?: now,
            updatedAt = (response["updatedAt"] as? String)
                ?.let { parseServerTimestamp(it) } ?: now
        )
        repairOrderDao.upsert(entity)
        // Upsert under the server id before deleting the local row, so the order exists under one
        // id or the other at every step.
        if (remoteId != localId) {
            repairOrderDao.deleteById(localId)
            syncLog("repair create canonicalized on success: local=$localId remote=$remoteId")
        }
    }

    private suspend fun maybeResolveDuplicateCustomerCreate(
        inFlight: GenericSyncEntity,
        response: Response<*>,
        parsed: ParsedSyncError
    ): MutationSyncOutcome? {
        // Null means "not handled", and the caller keeps its normal error path.
        if (inFlight.entityType != "CUSTOMER" || inFlight.operation != "CREATE") {
            return null
        }

        // Any one signal is enough, whether a 409, a VERSION_CONFLICT code, or a message
        // containing "already" or "duplicate". The phone lookup below then decides whether a
        // duplicate really exists.
        val duplicateSignal = response.code() == 409 ||
            parsed.code == "VERSION_CONFLICT" ||
            parsed.message?.contains("already", ignoreCase = true) == true ||
            parsed.message?.contains("duplicate", ignoreCase = true) == true
        if (!duplicateSignal) return null

        val payload = customerPayloadAdapter.fromJson(inFlight.payload) ?: return null
        val phone = normalizeBdPhoneOrNull(payload.phone) ?: return null
        val existing = findRemoteCustomerByPhone(phone) ?: return null
        val now = System.currentTimeMillis()

        customerDao.upsert(
            CustomerEntity(
                id = existing.id,
                name = existing.name.ifBlank { payload.name.orEmpty() },
                phone = existing.phone ?: phone,
                email = existing.email ?: payload.email,
                address = existing.address ?: payload.address,
                version = existing.version,
                updatedAt = now
            )
        )
        // Vehicles and queued vehicle mutations are re-pointed before the local customer is
        // deleted, so none is left referring to a removed id.
        if (existing.id != inFlight.entityId) {
            vehicleDao.rebindCustomerId(
                oldCustomerId = inFlight.entityId,
                newCustomerId = existing.id,
                updatedAt = now
            )
            rebindQueuedVehicleCustomerReferences(
                oldCustomerId = inFlight.entityId,
                newCustomerId = existing.id,
                now = now
            )
            customerDao.deleteById(inFlight.entityId)
        }

        // The entry is marked SYNCED with the server's version, and retry state is cleared.
        genericSyncDao.update(
            inFlight.copy(
                syncStatus = "SYNCED",
                retryCount = 0,
                serverVersion = existing.version,
                lastErrorCode = null,
                updatedAt = now
            )
        )
        syncLog("customer create duplicate reconciled by phone: local=${inFlight.entityId} remote=${existing.id} phone=$phone")
        return MutationSyncOutcome.SYNCED
    }

    private suspend fun findRemoteCustomerByPhone(normalizedPhone: String): CustomerPullItem? {
        // A thrown call, a failed response or no phone match all give null, so nothing is changed
        // locally. The first customer whose normalized phone matches wins.
        val response = runCatching { api.listCustomers() }.getOrNull() ?: return null
        if (!response.isSuccessful) return null
        return response.body().orEmpty().firstOrNull { item ->
            normalizeBdPhoneOrNull(item.phone) == normalizedPhone
        }
    }

    // Tries the search endpoint first (exact compact plate match, else its first hit),
    // then falls back to scanning the full vehicle list for an exact match.
    private suspend fun findRemoteVehicleByPlate(normalizedPlate: String): VehicleSearchResultResponse? {
        val compactNeedle = compactPlate(normalizedPlate)
        // runCatching turns a thrown request into null, so the lookup falls through to the list
        // endpoint instead of failing.
        val searchResponse = runCatching { api.searchVehicles(normalizedPlate) }.getOrNull()
        if (searchResponse != null && searchResponse.isSuccessful) {
            val items = searchResponse.body().orEmpty()
            items.firstOrNull { item ->
                compactPlate(item.plateNumber.orEmpty()) == compactNeedle
            }?.let { return it }
            // Any non-empty search result ends the lookup here, so the full-list scan runs only
            // when search throws, fails or returns no items.
            items.firstOrNull()?.let { return it }
        }

        val listResponse = runCatching { api.listVehicles() }.getOrNull()
        if (listResponse != null && listResponse.isSuccessful) {
            val pullItem: VehiclePullItem? = listResponse.body().orEmpty().firstOrNull { item ->
                compactPlate(item.plateNumber.orEmpty()) == compactNeedle
            }
            if (pullItem != null) {
                return VehicleSearchResultResponse(
                    id = pullItem.id,
                    plateNumber = pullItem.plateNumber,
                    make = pullItem.make,
                    model = pullItem.model
                )
            }
        }

        // Reached when both requests fail or neither yields a usable item.
        return null
    }

    private suspend fun rebindQueuedVehicleCustomerReferences(
        oldCustomerId: String?,
        newCustomerId: String,
        now: Long
    ) {
        val activeVehicleItems = genericSyncDao.listActiveByEntityType("VEHICLE")
        for (queueItem in activeVehicleItems) {
            // Payloads that fail to parse are left untouched in the queue.
            val payload = vehiclePayloadAdapter.fromJson(queueItem.payload) ?: continue
            // A null oldCustomerId matches payloads whose customerId is also null, binding those
            // to newCustomerId.
            if (payload.customerId != oldCustomerId) continue
            val rewritten = payload.copy(customerId = newCustomerId)
            // Status goes back to PENDING with retryCount 0, so the rewritten item is retried
            // fresh rather than inheriting earlier failed attempts.
            genericSyncDao.update(
                queueItem.copy(
                    payload = vehiclePayloadAdapter.toJson(rewritten),
                    syncStatus = "PENDING",
                    retryCount = 0,
                    lastErrorCode = "DEPENDENCY_REBOUND",
                    updatedAt = now
                )
            )
            syncLog("rebound queued vehicle customer reference: vehicle=${queueItem.entityId} customer=$newCustomerId")
        }
    }

    private suspend fun rebindQueuedRepairOrderVehicleReferences(
        previousVehicleId: String,
        newVehicleId: String,
        now: Long
    ) {
        val activeOrderItems = genericSyncDao.listActiveByEntityType("REPAIR_ORDER")
        for (queueItem in activeOrderItems) {
            val payload = repairOrderPayloadAdapter.fromJson(queueItem.payload) ?: continue
            // Only exact id matches are rewritten; other repair orders keep their vehicle
            // reference.
            if (payload.vehicleId != previousVehicleId) continue
            val rewritten = payload.copy(vehicleId = newVehicleId)
            genericSyncDao.update(
                queueItem.copy(
                    payload = repairOrderPayloadAdapter.toJson(rewritten),
                    syncStatus = "PENDING",
                    retryCount = 0,
                    lastErrorCode = "DEPENDENCY_REBOUND",
                    updatedAt = now
                )
            )
            syncLog("rebound queued repair order vehicle reference: repair=${queueItem.entityId} vehicle=$newVehicleId")
        }
    }

    /**
     * Handles only a repair-order-item CREATE rejected for a version conflict. It rewrites the
     * queued record against the server's current order version and sends it again. A null return
     * means this path did not handle the error.
     */
    private suspend fun maybeRetryRepairOrderItemCreateWithRefreshedVersion(
        inFlight: GenericSyncEntity,
        response: Response<*>,
        parsed: ParsedSyncError
    ): MutationSyncOutcome? {
        if (inFlight.entityType != "REPAIR_ORDER_ITEM" || inFlight.operation != "CREATE") return null
        // Any one of the three signals counts, so a bare HTTP 409 with no error code is still
        // treated as a conflict.
        val isVersionConflict = parsed.code == "VERSION_CONFLICT" ||
            response.code() == 409 ||
            parsed.message?.contains("version mismatch", ignoreCase = true) == true
        if (!isVersionConflict) return null

        val payload = repairOrderItemPayloadAdapter.fromJson(inFlight.payload) ?: return null
        val repairOrderId = payload.repairOrderId ?: return null
        // A payload without an expected order version is compared as 0, so any other server
        // version leads to a rebase.
        val expectedOrderVersion = payload.expectedOrderVersion ?: 0
        // Transitions endpoint first, then the order endpoint, then the local copy.
        val serverVersion = fetchRepairOrderTransitionVersion(repairOrderId)
            ?: fetchServerRepairOrderVersion(repairOrderId)
            ?: repairOrderDao.findById(repairOrderId)?.version
            ?: return null
        // If the version already matches, a resend would repeat the same request. Returning null
        // here also keeps the nested resend from looping.
        if (serverVersion == expectedOrderVersion) return null

        // The stored order is moved to the server version so later local edits to it start from
        // that version. Orders not stored locally are skipped.
        val localOrder = repairOrderDao.findById(repairOrderId)
        if (localOrder != null) {
            repairOrderDao.upsert(localOrder.copy(version = serverVersion, updatedAt = System.currentTimeMillis()))
        }
        // The payload and the record's expectedVersion must agree, since the payload is what the
        // item request is built from.
        val refreshedJson = repairOrderItemPayloadAdapter.toJson(payload.copy(expectedOrderVersion = serverVersion))
        // Going back to PENDING with retryCount 0 and no lastError makes the rebased record look
        // newly queued.
        val updated = inFlight.copy(
            payload = refreshedJson,
            syncStatus = "PENDING",
            retryCount = 0,
            serverVersion = serverVersion,
            lastErrorCode = null,
            updatedAt = System.currentTimeMillis()
        )
        genericSyncDao.update(updated)
        syncLog(
            "repair-item create retry with refreshed order version: " +
                "entity=${inFlight.entityId} repair=$repairOrderId expected=$serverVersion"
        )
        // The rebased record is sent at once, and that attempt's outcome becomes this call's
        // outcome.
        return syncGenericMutation(updated)
    }

    /**
     * Any thrown error, non-success status or missing body yields null, so the caller moves on to
     * the next version source.
     */
    private suspend fun fetchRepairOrderTransitionVersion(repairOrderId: String): Int? {
        return runCatching {
            val response = api.getRepairOrderTransitions(repairOrderId)
            if (!response.isSuccessful) return null
            response.body()?.version
        }.getOrNull()
    }

    /**
     * An unreadable payload or unknown operation returns a local bad response and makes no network
     * call.
     */
    private suspend fun syncGenericCustomer(record: GenericSyncEntity): Response<Map<String, Any>> {
        return when (record.operation) {
            "CREATE" -> {
                val payload = customerPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
                api.createCustomer(
                    CreateCustomerRequest(
                        id = payload.id,
                        name = normalizeCustomerName(payload.name),
                        phone = payload.phone,
                        email = payload.email,
                        address = payload.address
                    )
                )
            }

            "UPDATE" -> {
                val payload = customerPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
                api.updateCustomer(
                    record.entityId,
                    UpdateCustomerRequest(
                        name = payload.name,
                        phone = payload.phone,
                        email = payload.email,
                        address = payload.address,
                        expectedVersion = payload.expectedVersion ?: 1
                    )
                )
            }

            "DELETE" -> {
                // A delete needs only the expected version from the payload; the entity id comes
                // from the record.
                val expectedVersion = parseExpectedVersion(record.payload) ?: return badResponse("invalid payload")
                api.deleteCustomer(
                    record.entityId,
                    DeleteWithVersionRequest(expectedVersion)
                )
            }

            else -> badResponse("unsupported operation")
        }
    }

    private suspend fun syncGenericVehicle(record: GenericSyncEntity): Response<Map<String, Any>> {
        return when (record.operation) {
            "CREATE" -> {
                val payload = vehiclePayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
                api.createVehicle(
                    CreateVehicleRequest(
                        id = payload.id,
                        customerId = payload.customerId,
                        make = normalizeVehicleMake(payload.make),
                        model = normalizeVehicleModel(payload.model),
                        year = payload.year,
                        vin = payload.vin,
                        plateNumber = payload.plateNumber
                    )
                )
            }

            "UPDATE" -> {
                val payload = vehiclePayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
                api.updateVehicle(
                    record.entityId,
                    UpdateVehicleRequest(
                        customerId = payload.customerId,
                        make = payload.make,
                        model = payload.model,
                        year = payload.year,
                        vin = payload.vin,
                        plateNumber = payload.plateNumber,
                        expectedVersion = payload.expectedVersion ?: 1,
                        clientMutationId = record.id
                    )
                )
            }

            "DELETE" -> {
                val expectedVersion = parseExpectedVersion(record.payload) ?: return badResponse("invalid payload")
                api.deleteVehicle(
                    record.entityId,
                    DeleteWithVersionRequest(expectedVersion)
                )
            }

            else -> badResponse("unsupported operation")
        }
    }

    /**
     * ENRICH is the only operation sent for vehicle profiles. A missing expected vehicle version
     * is sent as 1.
     */
    private suspend fun syncGenericVehicleProfile(record: GenericSyncEntity): Response<*> {
        return when (record.operation) {
            "ENRICH" -> {
                val payload = vehicleProfilePayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
                api.enrichVehicleProfile(
                    record.entityId,
                    EnrichVehicleProfileRequest(
                        expectedVehicleVersion = payload.expectedVehicleVersion ?: 1,
                        customerId = payload.customerId,
                        ownerName = payload.ownerName,
                        ownerPhone = payload.ownerPhone,
                        make = payload.make,
                        model = payload.model,
                        year = payload.year,
                        vin = payload.vin,
                        clientMutationId = record.id
                    )
                )
            }

            else -> badResponse("unsupported operation")
        }
    }

    // Before a queued repair order create is sent, a local-only vehicle whose plate already exists remotely is
    // replaced by the remote vehicle, and the queued payload is pointed at the resulting vehicle id.
    private suspend fun refreshRepairOrderCreatePayload(record: GenericSyncEntity): GenericSyncEntity? {
        // Only repair order creates carry a vehicle reference that may need healing, so every
        // other record passes through untouched.
        if (record.entityType != "REPAIR_ORDER" || record.operation != "CREATE") return record
        val payload = repairOrderPayloadAdapter.fromJson(record.payload) ?: return record
        // Without a local repair order there is nothing to rebind, so the queued record is sent as
        // it is.
        val repairOrder = repairOrderDao.findById(record.entityId) ?: return record
        val vehicle = vehicleDao.findById(repairOrder.vehicleId)
        val now = System.currentTimeMillis()
        // A null or blank plate skips the remote lookup, so the repair order keeps its current
        // vehicleId.
        val normalizedPlate = vehicle?.plateNumber?.trim()?.takeIf { it.isNotBlank() }?.let(::normalizeBdPlate)
        val remote = normalizedPlate?.let { findRemoteVehicleByPlate(it) }
        // Healing runs only when the local vehicle exists, a remote vehicle matches its normalized
        // plate, and the ids differ. The order matters: the copy under the remote id is written
        // first, then repair orders and queued records are rebound, and only then is the local row
        // deleted, so no reference points at a missing vehicle.
        val targetVehicleId = if (vehicle != null && remote != null && remote.id != vehicle.id) {
            vehicleDao.upsert(
                vehicle.copy(
                    id = remote.id,
                    make = remote.make,
                    model = remote.model,
                    plateNumber = remote.plateNumber?.takeIf { it.isNotBlank() } ?: normalizedPlate,
                    updatedAt = now
                )
            )
            repairOrderDao.rebindVehicleId(vehicle.id, remote.id, now)
            rebindQueuedRepairOrderVehicleReferences(vehicle.id, remote.id, now)
            vehicleDao.deleteById(vehicle.id)
            syncLog("repair create payload healed from remote vehicle before sync: repair=${record.entityId} localVehicle=${vehicle.id} remoteVehicle=${remote.id}")
            remote.id
        } else {
            repairOrder.vehicleId
        }
        // When the payload already names the target vehicle, the record is returned unchanged and
        // its status and attempt count are kept.
        if (payload.vehicleId == targetVehicleId) return record
        // The rewritten record goes back to PENDING with attemptCount 0, so failures counted
        // against the old vehicle id don't use up retries for the corrected payload.
        val updated = record.copy(
            payload = repairOrderPayloadAdapter.toJson(payload.copy(vehicleId = targetVehicleId)),
            syncStatus = "PENDING",
            retryCount = 0,
            lastErrorCode = "DEPENDENCY_REBOUND",
            updatedAt = now
        )
        genericSyncDao.update(updated)
        syncLog("repair create payload refreshed before sync: repair=${record.entityId} vehicle=$targetVehicleId")
        return updated
    }

    private suspend fun syncGenericRepairOrder(record: GenericSyncEntity): Response<Map<String, Any>> = when (record.operation) {
        "CREATE" -> {
            // A create always sends status DRAFT, whatever the payload holds, and a null complaint
            // is sent as an empty string.
            val payload = repairOrderPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
            api.createRepairOrder(
                CreateRepairOrderRequest(
                    id = payload.id,
                    vehicleId = payload.vehicleId.orEmpty(),
                    complaint = payload.complaint.orEmpty(),
                    diagnosisIssues = payload.diagnosisIssues,
                    priority = payload.priority,
                    status = "DRAFT",
                    mileage = payload.mileage,
                    assignedTo = payload.assignedTo
                )
            )
        }

        "UPDATE" -> {
            val payload = repairOrderPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
            // Updates that only carry check-in details go to the blueprint endpoint as checklist entries.
            if ((payload.checkInBodyCondition != null || payload.checkInColor != null || payload.checkInNotes != null) &&
                payload.vehicleId == null &&
                payload.complaint == null &&
                payload.priority == null &&
                payload.assignedTo == null
            ) {
                // A check-in-only update becomes a blueprint write. A missing expectedVersion
                // defaults to 1. The queue record id is the idempotency key, so a retried send
                // reuses the same key.
                api.updateRepairOrderBlueprint(
                    record.entityId,
                    UpdateRepairOrderBlueprintRequest(
                    expectedVersion = payload.expectedVersion ?: 1,
                    clientMutationId = record.id,
                    checklist = buildList {
                        // Blank strings add no entry, so an update whose check-in fields are all
                        // blank sends an empty checklist.
                        payload.checkInBodyCondition?.takeIf { it.isNotBlank() }?.let {
                            add(InspectionChecklistEntryRequest("CHECK_IN_BODY_CONDITION", "CHECKED_OK", it))
                        }
                        payload.checkInColor?.takeIf { it.isNotBlank() }?.let {
                            add(InspectionChecklistEntryRequest("CHECK_IN_COLOR", "CHECKED_OK", it))
                        }
                        payload.checkInNotes?.takeIf { it.isNotBlank() }?.let {
                            add(InspectionChecklistEntryRequest("CHECK_IN_OTHERS", "CHECKED_OK", it))
                        }
                        // Mileage does not decide the routing but is still sent as odometer text,
                        // for example 45210 becomes "45210".
                        payload.mileage?.let {
                            add(InspectionChecklistEntryRequest("CHECK_IN_ODOMETER", "CHECKED_OK", it.toString()))
                        }
                    },
                )
                )
            } else {
                api.updateRepairOrder(
                    record.entityId,
                    UpdateRepairOrderRequest(
                        vehicleId = payload.vehicleId,
                        complaint = payload.complaint,
                        diagnosisIssues = payload.diagnosisIssues,
                        priority = payload.priority,
                        mileage = payload.mileage,
                        assignedTo = payload.assignedTo,
                        expectedVersion = payload.expectedVersion ?: 1,
                        clientMutationId = record.id
                    )
                )
            }
        }

        "DELETE" -> {
            // A delete payload only needs an expected version, and an unparseable one fails before
            // any network call.
            val expectedVersion = parseExpectedVersion(record.payload) ?: return badResponse("invalid payload")
            api.deleteRepairOrder(
                record.entityId,
                DeleteWithVersionRequest(expectedVersion = expectedVersion)
            )
        }

        else -> badResponse("unsupported operation")
    }

    private suspend fun syncGenericRepairOrderItem(record: GenericSyncEntity): Response<Map<String, Any>> {
        val payload = repairOrderItemPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
        // Every item operation is addressed under its repair order, so a missing repairOrderId
        // fails before the operation is checked.
        val repairOrderId = payload.repairOrderId ?: return badResponse("missing repairOrderId")

        // A missing required field returns badResponse before the API is called. Create needs
        // every field, while update and delete only need both versions.
        return when (record.operation) {
            "CREATE" -> api.createRepairOrderItem(
                repairOrderId,
                CreateRepairOrderItemRequest(
                    expectedVersion = payload.expectedOrderVersion ?: return badResponse("missing expectedOrderVersion"),
                    clientMutationId = record.id,
                    type = payload.type ?: return badResponse("missing type"),
                    linkedIssueId = payload.linkedIssueId,
                    referenceId = payload.referenceId,
                    description = payload.description ?: return badResponse("missing description"),
                    quantity = payload.quantity ?: return badResponse("missing quantity"),
                    unitPrice = payload.unitPrice ?: return badResponse("missing unitPrice")
                )
            )

            "UPDATE" -> api.updateRepairOrderItem(
                repairOrderId,
                record.entityId,
                UpdateRepairOrderItemRequest(
                    expectedOrderVersion = payload.expectedOrderVersion ?: return badResponse("missing expectedOrderVersion"),
                    expectedItemVersion = payload.expectedItemVersion ?: return badResponse("missing expectedItemVersion"),
                    type = payload.type,
                    linkedIssueId = payload.linkedIssueId,
                    referenceId = payload.referenceId,
                    description = payload.description,
                    quantity = payload.quantity,
                    unitPrice = payload.unitPrice
                )
            )

            "DELETE" -> api.deleteRepairOrderItem(
                repairOrderId,
                record.entityId,
                DeleteRepairOrderItemRequest(
                    expectedOrderVersion = payload.expectedOrderVersion ?: return badResponse("missing expectedOrderVersion"),
                    expectedItemVersion = payload.expectedItemVersion ?: return badResponse("missing expectedItemVersion")
                )
            )

            else -> badResponse("unsupported operation")
        }
    }

    // Creates and finalizes the invoice for a queued record; when the server rejects a step,
    // the remote invoice is looked up to see whether it already reached a payable state.
    private suspend fun syncGenericInvoice(record: GenericSyncEntity): Response<Map<String, Any>> {
        val payload = invoicePayloadAdapter.fromJson(record.payload)
            ?: return badResponse("invalid payload")
        val repairOrderId = payload.repairOrderId
            ?: return badResponse("missing repairOrderId")
        if (record.operation != "CREATE_AND_FINALIZE") {
            return badResponse("unsupported operation")
        }
        ensureRepairReadyForQueuedInvoice(record, repairOrderId)
        val createResponse = api.createInvoice(
            CreateInvoiceRequest(repairOrderId),
        )
        val invoice: InvoiceResponse = if (createResponse.isSuccessful) {
            createResponse.body() ?: return badResponse("empty invoice create response")
        } else {
            // A rejected create is tolerated when an invoice for this repair order already exists,
            // so a retried record reuses it. Otherwise the create error is returned.
            findRemoteInvoiceByRepairOrderId(repairOrderId) ?: return responseToMap(createResponse)
        }
        // An already payable invoice is not finalized again, and the record counts as synced.
        if (isServerInvoiceReadyForPayment(invoice.status)) {
            return Response.success(emptyMap<String, Any>())
        }
        val finalizeResponse = api.finalizeInvoice(
            invoice.id,
            FinalizeInvoiceRequest(
                invoice.version,
                record.id,
            ),
        )
        if (finalizeResponse.isSuccessful) {
            return Response.success(emptyMap<String, Any>())
        }
        // A failed finalize may still have left the invoice payable, so the server state is
        // checked again before the original error is returned.
        val afterFinalize = findRemoteInvoiceByRepairOrderId(repairOrderId)
        if (afterFinalize != null && isServerInvoiceReadyForPayment(afterFinalize.status)) {
            return Response.success(emptyMap<String, Any>())
        }
        return responseToMap(finalizeResponse)
    }

    private fun isServerInvoiceReadyForPayment(status: String?): Boolean {
        // Case is ignored, and a null status never counts as payable.
        val normalized = status?.uppercase()
        return normalized in setOf("FINALIZED", "UNPAID", "PARTIAL", "PARTIALLY_PAID", "PAID")
    }


    /**
     * Moves the repair order forward until it can be invoiced. Any failed fetch, failed call or
     * disallowed step stops quietly and throws nothing.
     */
    private suspend fun ensureRepairReadyForQueuedInvoice(
        record: GenericSyncEntity,
        repairOrderId: String
    ) {
        // If the first status lookup fails, nothing is prepared and the method returns without
        // error.
        val transitionsPreview = runCatching { api.getRepairOrderTransitions(repairOrderId) }.getOrNull()
            ?.takeIf { it.isSuccessful }
            ?.body()
            ?: return

        // Even when no transition is needed, the server's status and version are still written
        // locally.
        if (isInvoiceReady(transitionsPreview.currentStatus)) {
            applyAuthoritativeRepairStatus(
                repairOrderId = repairOrderId,
                newStatus = transitionsPreview.currentStatus,
                version = transitionsPreview.version
            )
            return
        }

        var transitions = transitionsPreview
        // Steps the repair order still has to pass through before it can be invoiced
        val nextTargets = when (transitions.currentStatus.uppercase()) {
            "CHECKED_IN",
            "DRAFT",
            "CREATED" -> listOf("IN_PROGRESS", "COMPLETED")
            "IN_PROGRESS",
            "WAITING_PARTS" -> listOf("COMPLETED")
            else -> emptyList()
        }

        for (target in nextTargets) {
            // A refreshed status may already equal this target, so that step is skipped rather
            // than sent again.
            if (transitions.currentStatus.equals(target, ignoreCase = true)) {
                continue
            }
            // If the next step is not allowed, the rest of the chain is abandoned.
            transitions.transitions.firstOrNull {
                it.allowed && it.toStatus.equals(target, ignoreCase = true)
            } ?: return

            val currentVersion = transitions.version
            // The key is fixed per record and step, for example "r1:invoice-ready:COMPLETED", so a
            // retried record sends the same key for that step.
            val idempotencyKey = "${record.id}:invoice-ready:$target"
            val response = runCatching {
                api.transitionRepairOrderStatus(
                    id = repairOrderId,
                    body = TransitionRepairOrderStatusRequest(
                        toStatus = target,
                        expectedVersion = currentVersion,
                        reason = "Preparing invoice sync",
                        clientMutationId = idempotencyKey
                    )
                )
            }.getOrNull()

            if (response == null || !response.isSuccessful) {
                return
            }

            val transition = response.body()
            // An empty success body falls back to the requested target and the version read before
            // the call.
            val appliedStatus = transition?.status ?: target
            val appliedVersion = transition?.version ?: transitions.version
            applyAuthoritativeRepairStatus(
                repairOrderId = repairOrderId,
                newStatus = appliedStatus,
                version = appliedVersion
            )

            // The status is fetched again because the allowed transitions change after each step.
            // If that fails, the local copy is patched and keeps the old transition list.
            transitions = runCatching { api.getRepairOrderTransitions(repairOrderId) }.getOrNull()
                ?.takeIf { it.isSuccessful }
                ?.body()
                ?: transitions.copy(currentStatus = appliedStatus, version = appliedVersion)

            if (isInvoiceReady(transitions.currentStatus)) {
                return
            }
        }
    }

    private fun isInvoiceReady(status: String?): Boolean {
        // A null status is never ready, and the check ignores case.
        val normalizedStatus = status?.uppercase() ?: return false
        return normalizedStatus in setOf("COMPLETED", "INVOICED", "DELIVERED", "CLOSED")
    }

    private suspend fun syncGenericPart(record: GenericSyncEntity): Response<Map<String, Any>> {
        if (record.operation != "CREATE") {
            return badResponse("unsupported operation")
        }
        val payload = partPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
        val response = api.createPart(
            CreatePartRequest(
                id = payload.id,
                name = payload.name.orEmpty(),
                sku = payload.sku,
                barcode = payload.barcode,
                unitCost = payload.unitCost ?: 0.0,
                unitPrice = payload.unitPrice ?: 0.0,
                minimumStock = payload.minimumStock ?: 0,
                createInitialStock = (payload.initialStock ?: 0) > 0,
                initialStockQuantity = payload.initialStock ?: 0
            )
        )
        return response
    }

    private suspend fun syncGenericInventoryTxn(record: GenericSyncEntity): Response<Map<String, Any>> {
        val payload = inventoryPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
        val partId = payload.partId ?: return badResponse("missing partId")
        // Every operation passes the record id as its idempotency key, so a retry of a record
        // reuses it.
        return when (record.operation) {
            "PURCHASE" -> api.purchaseStock(
                PurchaseStockRequest(
                    partId = partId,
                    quantity = payload.quantity ?: 0,
                    unitCost = payload.unitCost ?: 0.0,
                    referenceId = payload.referenceId,
                    reason = payload.reason,
                    clientMutationId = record.id
                )
            )
            "ADJUST" -> api.adjustStock(
                AdjustStockRequest(
                    partId = partId,
                    targetStock = payload.targetStock ?: 0,
                    reason = payload.reason ?: "Adjustment",
                    clientMutationId = record.id
                )
            )
            "RETURN" -> api.returnStock(
                ReturnStockRequest(
                    partId = partId,
                    quantity = payload.quantity ?: 0,
                    unitCost = payload.unitCost,
                    referenceId = payload.referenceId,
                    returnSource = payload.returnSource,
                    reason = payload.reason,
                    clientMutationId = record.id
                )
            )
            else -> badResponse("unsupported operation")
        }
    }

    // Sync handlers that replay queued records against the remote API for reminders,
    // time logs, estimates and RBAC users.
    private suspend fun syncGenericReminder(item: GenericSyncEntity): Response<Map<String, Any>> {
        // Only a JSON null payload lands on this branch. Malformed JSON makes fromJson throw, and
        // that exception escapes this handler.
        val payload = reminderPayloadAdapter.fromJson(item.payload)
            ?: return badResponse("invalid payload")

        // Operation names are matched exactly and are case-sensitive. Anything else yields a bad
        // response rather than an exception.
        return when (item.operation) {
            "CREATE" -> {
                // Each missing field makes the whole function return before any API call, so no
                // partial request is sent. Only the first missing field is reported, in the order
                // they are checked.
                val vehicleId = payload.vehicleId ?: return badResponse("missing vehicleId")
                val body = CreateReminderRequest(
                    customerId = payload.customerId ?: return badResponse("missing customerId"),
                    reminderDate = payload.reminderDate ?: return badResponse("missing reminderDate"),
                    type = payload.type ?: return badResponse("missing type"),
                    channel = payload.channel,
                    notes = payload.notes
                )
                responseToMap(api.createReminder(vehicleId, body))
            }
            "DELETE" -> {
                val vehicleId = payload.vehicleId ?: return badResponse("missing vehicleId")
                val reminderId = payload.reminderId ?: return badResponse("missing reminderId")
                responseToMap(api.deleteReminder(id = vehicleId, reminderId = reminderId))
            }
            else -> badResponse("unsupported operation")
        }
    }

    private suspend fun syncGenericTimeLog(item: GenericSyncEntity): Response<Map<String, Any>> {
        val payload = timeLogPayloadAdapter.fromJson(item.payload)
            ?: return badResponse("invalid payload")
        // repairOrderId comes from the payload and is needed by every time-log operation, so it is
        // checked before the switch.
        val repairOrderId = payload.repairOrderId ?: return badResponse("missing repairOrderId")

        return when (item.operation) {
            "START" -> responseToMap(api.startTimeLog(
                id = repairOrderId,
                body = TimeLogStartRequest(mechanicId = payload.mechanicId)
            ))
            "STOP" -> responseToMap(api.stopTimeLog(
                id = repairOrderId,
                body = TimeLogStopRequest(logId = payload.logId ?: return badResponse("missing logId"))
            ))
            "DELETE" -> responseToMap(api.deleteTimeLog(
                id = repairOrderId,
                logId = payload.logId ?: return badResponse("missing logId")
            ))
            else -> badResponse("unsupported operation")
        }
    }

    private suspend fun syncGenericEstimate(item: GenericSyncEntity): Response<Map<String, Any>> {
        val payload = estimatePayloadAdapter.fromJson(item.payload)
            ?: return badResponse("invalid payload")
        // expectedVersion is checked before the operation switch, so an unknown estimate operation
        // without a version reports "missing expectedVersion", not "unsupported operation". All
        // three operations send the same version.
        val expectedVersion = payload.expectedVersion ?: return badResponse("missing expectedVersion")

        return when (item.operation) {
            "REQUEST" -> responseToMap(api.requestEstimate(
                id = item.entityId,
                body = EstimateRequest(expectedVersion = expectedVersion, notes = payload.notes)
            ))
            "APPROVE" -> responseToMap(api.approveEstimate(
                id = item.entityId,
                body = EstimateDecisionRequest(expectedVersion = expectedVersion, reason = payload.reason)
            ))
            "REJECT" -> responseToMap(api.rejectEstimate(
                id = item.entityId,
                body = EstimateDecisionRequest(expectedVersion = expectedVersion, reason = payload.reason)
            ))
            else -> badResponse("unsupported operation")
        }
    }

    private suspend fun syncGenericRbacUser(item: GenericSyncEntity): Response<Map<String, Any>> {
        val payload = rbacUserPayloadAdapter.fromJson(item.payload)
            ?: return badResponse("invalid payload")

        return when (item.operation) {
            "ASSIGN_ROLE" -> responseToMap(api.assignRbacUserRole(
                userId = item.entityId,
                body = AssignRoleRequest(roleId = payload.roleId ?: return badResponse("missing roleId"))
            ))
            "REVOKE_ROLE" -> responseToMap(api.revokeRbacUserRole(
                userId = item.entityId,
                roleId = payload.roleId ?: return badResponse("missing roleId")
            ))
            "SET_ACTIVE" -> responseToMap(api.setRbacUserActive(
                userId = item.entityId,
                body = SetUserActiveRequest(isActive = payload.isActive ?: return badResponse("missing isActive"))
            ))
            else -> badResponse("unsupported operation")
        }
    }

    /**
     * Pushes one queued invoice mutation to the server and records the result on its sync row. The
     * returned outcome is SYNCED, DEFERRED, CONFLICT or FAILED.
     */
    private suspend fun syncInvoiceMutation(record: InvoiceSyncEntity): MutationSyncOutcome {
        // Without a mutation id, the row is failed before it is marked in flight or sent.
        val clientMutationId = record.clientMutationId ?: return markInvoiceFailed(record, "MISSING_CLIENT_MUTATION_ID")
        // The row is saved as IN_FLIGHT before any network call, so an interrupted attempt leaves
        // a visible in-flight row. Later updates all copy from inFlight.
        val inFlight = record.copy(syncStatus = "IN_FLIGHT",)
        invoiceSyncDao.update(inFlight)
        syncLog("invoice mutation in-flight: ${record.operation} invoice=${record.invoiceId} retry=${record.retryCount}")
        val response = try {
            when (record.operation) {
                "FINALIZE" -> api.finalizeInvoice(
                    record.invoiceId,
                    FinalizeInvoiceRequest(
                        expectedVersion = record.expectedVersion,
                        clientMutationId = clientMutationId
                    )
                )

                "WAIVE" -> api.waiveInvoice(
                    record.invoiceId,
                    WaiveInvoiceRequest(
                        expectedVersion = record.expectedVersion,
                        amount = record.amount ?: 0.0,
                        reason = record.reason ?: "Negotiated discount"
                    )
                )

                "VOID" -> api.voidInvoice(
                    record.invoiceId,
                    VoidInvoiceRequest(
                        expectedVersion = record.expectedVersion,
                        clientMutationId = clientMutationId,
                        reason = record.reason ?: "No reason provided"
                    )
                )

                else -> return markInvoiceFailed(record, "UNSUPPORTED_OPERATION")
            }
        } catch (throwable: Throwable) {
            // Only errors that isOfflineSyncableError accepts are deferred. Any other throwable
            // propagates and leaves the row IN_FLIGHT.
            if (!isOfflineSyncableError(throwable)) throw throwable
            return deferInvoiceTransportFailure(inFlight, throwable)
        }

        if (!response.isSuccessful) {
            val parsedError = parseApiError(response)
            val errorCode = parsedError.code ?: "UNKNOWN"
            syncLog("invoice mutation failed: ${record.operation} invoice=${record.invoiceId} code=$errorCode")
            // Retryable server errors are checked before conflict handling, so they never reach
            // the version refresh. Reaching DEAD reports FAILED and emits a health event.
            retryableServerErrorCode(response.code(), errorCode)?.let { transientCode ->
                val retryCount = record.retryCount + 1
                val failureStatus = nextFailureStatus(retryCount)
                invoiceSyncDao.update(
                    inFlight.copy(
                        syncStatus = failureStatus,
                        retryCount = retryCount,
                        lastErrorCode = transientCode,
                    )
                )
                if (failureStatus == "DEAD") {
                    enqueueDeadMutationHealth(clientMutationId, "INVOICE", record.invoiceId, record.operation, retryCount, transientCode)
                }
                syncLog("invoice mutation deferred after transient server failure: ${record.operation} invoice=${record.invoiceId} code=$transientCode")
                return if (failureStatus == "DEAD") MutationSyncOutcome.FAILED else MutationSyncOutcome.DEFERRED
            }
            if (record.operation == "FINALIZE" && errorCode == "VERSION_CONFLICT") {
                // The version in the error body is preferred here, and fetching is the fallback.
                // The conflict branch below uses the opposite order.
                val serverVersion = parsedError.currentVersion ?: fetchServerInvoiceVersion(record.invoiceId)
                if (serverVersion != null) {
                    // Retry the finalize against the server's current version with a fresh retry budget.
                    invoiceSyncDao.update(
                        inFlight.copy(
                            expectedVersion = serverVersion,
                            syncStatus = "PENDING",
                            retryCount = 0,
                            serverVersion = serverVersion,
                            lastErrorCode = "REFRESHED_VERSION",
                        )
                    )
                    syncLog("invoice finalize requeued with refreshed version: invoice=${record.invoiceId} version=$serverVersion")
                    return MutationSyncOutcome.DEFERRED
                }
            }
            // From here, every code except VERSION_CONFLICT returns FAILED, even when
            // nextFailureStatus has not yet produced DEAD.
            val terminal = errorCode != "VERSION_CONFLICT"
            if (terminal) {
                val retryCount = record.retryCount + 1
                val failureStatus = nextFailureStatus(retryCount)
                invoiceSyncDao.update(
                    inFlight.copy(
                        syncStatus = failureStatus,
                        retryCount = retryCount,
                        lastErrorCode = errorCode,
                    )
                )
                if (failureStatus == "DEAD") {
                    enqueueDeadMutationHealth(clientMutationId, "INVOICE", record.invoiceId, record.operation, retryCount, errorCode)
                }
                return MutationSyncOutcome.FAILED
            }
            // This is reached for conflicts on WAIVE or VOID, or a FINALIZE whose server version
            // could not be found. The retry count still increments toward DEAD.
            val serverVersion = fetchServerInvoiceVersion(record.invoiceId) ?: parsedError.currentVersion
            val retryCount = record.retryCount + 1
            val failureStatus = nextFailureStatus(retryCount, conflict = true)
            invoiceSyncDao.update(
                inFlight.copy(
                    syncStatus = failureStatus,
                    retryCount = retryCount,
                    serverVersion = serverVersion,
                    lastErrorCode = errorCode,
                )
            )
            if (failureStatus == "DEAD") {
                enqueueDeadMutationHealth(clientMutationId, "INVOICE", record.invoiceId, record.operation, retryCount, errorCode)
            }
            return MutationSyncOutcome.CONFLICT
        }

        // If the success body has no version, the version the client expected is recorded as the
        // server version.
        val responseVersion = response.body()?.version ?: record.expectedVersion
        invoiceSyncDao.update(
            inFlight.copy(
                syncStatus = "SYNCED",
                serverVersion = responseVersion,
                lastErrorCode = null,
            )
        )
        syncLog("invoice mutation success: ${record.operation} invoice=${record.invoiceId}")
        return MutationSyncOutcome.SYNCED
    }


    /**
     * Pushes one queued payment mutation to the server and stores the state that its outcome
     * leads to.
     */
    private suspend fun syncPaymentMutation(record: PaymentSyncEntity): MutationSyncOutcome {
        // Non-positive amounts are marked SYNCED without a server call, so they leave the queue
        // instead of retrying.
        if (record.amount <= 0.0) {
            paymentSyncDao.update(
                record.copy(
                    syncStatus = "SYNCED",
                    lastErrorCode = null,
                    updatedAt = System.currentTimeMillis()
                )
            )
            syncLog(
                "payment mutation dropped: invoice=${record.invoiceId} non-positive amount=${record.amount}"
            )
            return MutationSyncOutcome.SYNCED
        }
        // The request carries clientMutationId, so a record without one is failed before anything
        // is sent.
        val clientMutationId = record.clientMutationId
            ?: return markPaymentFailed(record, "MISSING_CLIENT_MUTATION_ID")
        val reboundRecord = rebindQueuedPaymentRecordIfNeeded(record)
        // Rebinding to a different invoice restarts every check against the new invoice. Recursion
        // stops once rebinding returns null or keeps the same invoice.
        if (reboundRecord != null && reboundRecord.invoiceId != record.invoiceId) {
            syncLog(
                "payment mutation rebound queued invoice: old=${record.invoiceId} new=${reboundRecord.invoiceId}"
            )
            return syncPaymentMutation(reboundRecord)
        }
        val effectiveRecord = reboundRecord ?: record
        // A deferred record stays PENDING with DEPENDENCY_PENDING and keeps its retry count.
        if (shouldDeferPaymentUntilInvoiceSync(effectiveRecord)) {
            paymentSyncDao.update(
                effectiveRecord.copy(
                    syncStatus = "PENDING",
                    lastErrorCode = "DEPENDENCY_PENDING",
                    updatedAt = System.currentTimeMillis()
                )
            )
            syncLog(
                "payment mutation deferred until invoice syncs: invoice=${effectiveRecord.invoiceId}"
            )
            return MutationSyncOutcome.DEFERRED
        }
        // Both the requeued marker and a raw FINANCIAL_LOCKED trigger finalizing. A finalized
        // version replaces expectedVersion and resets retries, while a null result sends the
        // record unchanged.
        val shouldFinalizeInvoiceFirst = effectiveRecord.lastErrorCode == "RETRY_FINALIZE_INVOICE" ||
            effectiveRecord.lastErrorCode == "FINANCIAL_LOCKED"
        val preparedRecord = if (shouldFinalizeInvoiceFirst) {
            val finalizedVersion = finalizeInvoiceForQueuedPayment(effectiveRecord)
            if (finalizedVersion != null) {
                val updated = effectiveRecord.copy(
                    expectedVersion = finalizedVersion,
                    retryCount = 0,
                    serverVersion = finalizedVersion,
                    lastErrorCode = null,
                    updatedAt = System.currentTimeMillis()
                )
                paymentSyncDao.update(updated)
                updated
            } else {
                effectiveRecord
            }
        } else {
            effectiveRecord
        }
        // IN_FLIGHT is saved before the network call. Every later update copies inFlightRecord, so
        // the fields prepared above carry through.
        val inFlightRecord = preparedRecord.copy(
            syncStatus = "IN_FLIGHT",
            updatedAt = System.currentTimeMillis()
        )
        paymentSyncDao.update(inFlightRecord)
        syncLog(
            "payment mutation in-flight: invoice=${preparedRecord.invoiceId} retry=${preparedRecord.retryCount}"
        )

        val response = try {
            api.createPayment(
                CreatePaymentRequest(
                    invoiceId = preparedRecord.invoiceId,
                    amount = preparedRecord.amount,
                    method = preparedRecord.method,
                    referenceNumber = preparedRecord.referenceNumber,
                    expectedVersion = preparedRecord.expectedVersion,
                    clientMutationId = clientMutationId
                )
            )
        } catch (throwable: Throwable) {
            // Only errors accepted by isOfflineSyncableError become a deferral. Any other error
            // propagates and leaves the record IN_FLIGHT.
            if (!isOfflineSyncableError(throwable)) {
                throw throwable
            }
            return deferPaymentTransportFailure(inFlightRecord, throwable)
        }

        if (response.isSuccessful) {
            val payload = response.body()
            paymentSyncDao.update(
                inFlightRecord.copy(
                    syncStatus = "SYNCED",
                    serverVersion = payload?.invoiceVersion ?: record.expectedVersion,
                    lastErrorCode = null,
                    updatedAt = System.currentTimeMillis()
                )
            )
            emitVehicleEventOutboxForPaymentSuccess(effectiveRecord)
            syncLog("payment mutation success: invoice=${preparedRecord.invoiceId}")
            return MutationSyncOutcome.SYNCED
        }

        val errorMessage = parseApiError(response)
        val errorCode = errorMessage.code ?: "UNKNOWN"
        syncLog(
            "payment mutation failed: invoice=${preparedRecord.invoiceId} code=$errorCode"
        )
        // The server invoice is resolved once per failed response and shared by the overpayment
        // and version checks.
        val authoritativeInvoice = resolveAuthoritativeInvoice(preparedRecord)

        // FINANCIAL_LOCKED is stored as RETRY_FINALIZE_INVOICE so the next pass finalizes the
        // invoice before resending. Resetting retryCount keeps this from counting toward DEAD.
        if (errorCode == "FINANCIAL_LOCKED") {
            paymentSyncDao.update(
                inFlightRecord.copy(
                    syncStatus = "PENDING",
                    retryCount = 0,
                    lastErrorCode = "RETRY_FINALIZE_INVOICE",
                    updatedAt = System.currentTimeMillis()
                )
            )
            syncLog(
                "payment mutation requeued to finalize invoice first: invoice=${preparedRecord.invoiceId}"
            )
            return MutationSyncOutcome.DEFERRED
        }

        // Overpayment counts as success only when the server invoice is fully paid, e.g. total 100
        // and paid 100. A zero total never qualifies.
        if (
            errorCode == "OVERPAYMENT_BLOCKED" &&
            authoritativeInvoice != null &&
            authoritativeInvoice.totalAmount > 0.0 &&
            authoritativeInvoice.paidAmount >= authoritativeInvoice.totalAmount
        ) {
            paymentSyncDao.update(
                inFlightRecord.copy(
                    syncStatus = "SYNCED",
                    serverVersion = authoritativeInvoice.version,
                    lastErrorCode = null,
                    updatedAt = System.currentTimeMillis()
                )
            )
            syncLog(
                "payment mutation resolved as already paid after overpayment response: invoice=${effectiveRecord.invoiceId}"
            )
            return MutationSyncOutcome.SYNCED
        }

        // Transient server failures are handled before any version logic, so a rate limit or
        // server error never refreshes expectedVersion.
        val transientCode = retryableServerErrorCode(response.code(), errorCode)
        if (transientCode != null) {
            // Rate limiting keeps the mutation pending without using up a retry.
            val isRateLimited = transientCode == "RATE_LIMITED"
            val nextRetry = if (isRateLimited) effectiveRecord.retryCount else effectiveRecord.retryCount + 1
            val nextStatus = if (isRateLimited) {
                "PENDING"
            } else {
                // nextFailureStatus maps the new retry count to a status. DEAD also queues a
                // health entry and reports FAILED instead of DEFERRED.
                nextFailureStatus(nextRetry)
            }
            paymentSyncDao.update(
                inFlightRecord.copy(
                    syncStatus = nextStatus,
                    retryCount = nextRetry,
                    lastErrorCode = transientCode,
                    updatedAt = System.currentTimeMillis()
                )
            )
            if (nextStatus == "DEAD") {
                enqueueDeadMutationHealth(
                    mutationId = clientMutationId,
                    entityType = "PAYMENT",
                    entityId = effectiveRecord.invoiceId,
                    operation = "CREATE",
                    retryCount = nextRetry,
                    errorCode = transientCode
                )
            }
            syncLog(
                "payment mutation deferred after transient server failure: invoice=${effectiveRecord.invoiceId} code=$transientCode"
            )
            return if (nextStatus == "DEAD") MutationSyncOutcome.FAILED else MutationSyncOutcome.DEFERRED
        }

        // A strictly newer server version with a 409, VERSION_CONFLICT or UNKNOWN response adopts
        // that version and requeues with retries reset. For example, expected 4 and server 6
        // requeues at 6.
        if (
            authoritativeInvoice != null &&
            authoritativeInvoice.version > effectiveRecord.expectedVersion &&
            (
                response.code() == 409 ||
                    errorCode == "VERSION_CONFLICT" ||
                    errorCode == "UNKNOWN"
                )
        ) {
            paymentSyncDao.update(
                inFlightRecord.copy(
                    expectedVersion = authoritativeInvoice.version,
                    syncStatus = "PENDING",
                    retryCount = 0,
                    serverVersion = authoritativeInvoice.version,
                    lastErrorCode = "REFRESHED_VERSION",
                    updatedAt = System.currentTimeMillis()
                )
            )
            syncLog(
                "payment mutation requeued with refreshed invoice version: invoice=${effectiveRecord.invoiceId} version=${authoritativeInvoice.version}"
            )
            return MutationSyncOutcome.DEFERRED
        }

        // For UNKNOWN, a server version equal to the expected one also requeues, e.g. expected 5
        // and server 5. The version is fetched when no authoritative invoice was resolved. A null
        // or older version falls through to the generic failure path.
        if (errorCode == "UNKNOWN") {
            val refreshedVersion = authoritativeInvoice?.version ?: fetchServerInvoiceVersion(effectiveRecord.invoiceId)
            if (refreshedVersion != null && refreshedVersion >= effectiveRecord.expectedVersion) {
                paymentSyncDao.update(
                    inFlightRecord.copy(
                        expectedVersion = refreshedVersion,
                        syncStatus = "PENDING",
                        retryCount = 0,
                        serverVersion = refreshedVersion,
                        lastErrorCode = "REFRESHED_VERSION",
                        updatedAt = System.currentTimeMillis()
                    )
                )
                syncLog(
                    "payment mutation deferred after unknown failure with refreshed version: invoice=${effectiveRecord.invoiceId} version=$refreshedVersion"
                )
                return MutationSyncOutcome.DEFERRED
            }
        }

        // Every code other than VERSION_CONFLICT that reaches this point uses up one retry and
        // reports FAILED.
        if (errorCode != "VERSION_CONFLICT") {
            val nextRetry = effectiveRecord.retryCount + 1
            val nextStatus = nextFailureStatus(nextRetry)
            paymentSyncDao.update(
                inFlightRecord.copy(
                    syncStatus = nextStatus,
                    retryCount = nextRetry,
                    lastErrorCode = errorCode,
                    updatedAt = System.currentTimeMillis()
                )
            )
            if (nextStatus == "DEAD") {
                enqueueDeadMutationHealth(
                    mutationId = clientMutationId,
                    entityType = "PAYMENT",
                    entityId = effectiveRecord.invoiceId,
                    operation = "CREATE",
                    retryCount = nextRetry,
                    errorCode = errorCode
                )
            }
            return MutationSyncOutcome.FAILED
        }

        // Only VERSION_CONFLICT reaches here. The fetched server version wins, and the version in
        // the error body is the fallback.
        val serverVersion = fetchServerInvoiceVersion(effectiveRecord.invoiceId) ?: errorMessage.currentVersion
        val nextRetry = effectiveRecord.retryCount + 1
        val nextStatus = nextFailureStatus(nextRetry, true)
        paymentSyncDao.update(
            inFlightRecord.copy(
                syncStatus = nextStatus,
                retryCount = nextRetry,
                serverVersion = serverVersion,
                lastErrorCode = errorCode,
                updatedAt = System.currentTimeMillis()
            )
        )
        if (nextStatus == "DEAD") {
            enqueueDeadMutationHealth(
                mutationId = clientMutationId,
                entityType = "PAYMENT",
                entityId = effectiveRecord.invoiceId,
                operation = "CREATE",
                retryCount = nextRetry,
                errorCode = errorCode
            )
        }
        return MutationSyncOutcome.CONFLICT
    }

    /**
     * Returns the invoice version the payment replay should use, or null when no invoice could be
     * resolved or the first finalize call failed in transport.
     */
    private suspend fun finalizeInvoiceForQueuedPayment(record: PaymentSyncEntity): Int? {
        val snapshot = resolveAuthoritativeInvoice(record) ?: return null
        // Name-based UUID from the payment's mutation ID (or localId when it has none), so every
        // replay of the same payment sends the same finalize ID.
        val finalizeMutationId =
            java.util.UUID.nameUUIDFromBytes(
                "${record.clientMutationId ?: record.localId}:finalize-invoice".toByteArray(),
            ).toString()
        val response =
            finalizeInvoiceForPaymentReplay(
                invoiceId = record.invoiceId,
                expectedVersion = snapshot.version,
                clientMutationId = finalizeMutationId,
            ) ?: return null
        if (response.isSuccessful) {
            // A success without a body still counts as finalized at the snapshot's version.
            val finalizedVersion = response.body()?.version ?: return snapshot.version
            val updated =
                invoiceEntityFromResponse(
                    invoice = response.body()!!,
                    fallbackTotalAmount = snapshot.totalAmount.toString(),
                    fallbackPaidAmount = snapshot.paidAmount.toString(),
                )
            invoiceDao.upsert(updated)
            syncLog("payment invoice finalized before payment replay: invoice=${record.invoiceId} version=$finalizedVersion")
            return finalizedVersion
        }

        val errorInfo = parseApiError(response)
        val currentVersion = errorInfo.currentVersion
        if (errorInfo.code == "VERSION_CONFLICT" && currentVersion != null) {
            // Retry once against the server's current version, keeping the same mutation ID.
            val refreshResponse =
                finalizeInvoiceForPaymentReplay(
                    invoiceId = record.invoiceId,
                    expectedVersion = currentVersion,
                    clientMutationId = finalizeMutationId, // Reuse same mutation ID
                ) ?: return errorInfo.currentVersion
            if (!refreshResponse.isSuccessful) {
                val refreshError = parseApiError(refreshResponse)
                syncLog(
                    "payment invoice finalize refreshed response: invoice=${record.invoiceId} code=${refreshError.code ?: refreshResponse.code()}",
                )
                // Prefer the newest server-reported version, falling back to the one from the
                // first conflict.
                return refreshError.currentVersion ?: errorInfo.currentVersion
            }
            val finalizedVersion = refreshResponse.body()?.version ?: return errorInfo.currentVersion
            val updated =
                invoiceEntityFromResponse(
                    invoice = refreshResponse.body()!!,
                    fallbackTotalAmount = snapshot.totalAmount.toString(),
                    fallbackPaidAmount = snapshot.paidAmount.toString(),
                )
            invoiceDao.upsert(updated)
            syncLog("payment invoice finalized after version refresh: invoice=${record.invoiceId} version=$finalizedVersion")
            return finalizedVersion
        }

        syncLog(
            "payment invoice finalize response: invoice=${record.invoiceId} code=${errorInfo.code ?: response.code()}",
        )
        // Any other rejection still yields a version, so the payment replay can proceed.
        return errorInfo.currentVersion ?: snapshot.version
    }

    private suspend fun finalizeInvoiceForPaymentReplay(
        invoiceId: String,
        expectedVersion: Int,
        clientMutationId: String,
    ): Response<InvoiceResponse>? {
        return try {
            api.finalizeInvoice(
                id = invoiceId,
                body =
                    FinalizeInvoiceRequest(
                        expectedVersion = expectedVersion,
                        clientMutationId = clientMutationId,
                    ),
            )
        } catch (throwable: Throwable) {
            // Only the exception class is logged; the caller treats null as a transport failure.
            syncLog("payment invoice finalize failed by transport: invoice=$invoiceId error=${throwable.javaClass.simpleName}")
            null
        }
    }

    /**
     * Prefers the server's copy; a thrown error, an unsuccessful response or an invoice missing
     * from the list falls back to the local row. Unparseable amounts become 0.0.
     */
    private suspend fun resolveAuthoritativeInvoice(record: PaymentSyncEntity): AuthoritativeInvoiceSnapshot? {
        val authoritativeSnapshot =
            runCatching {
                val remoteResponse = api.listInvoices()
                if (remoteResponse.isSuccessful) {
                    val remoteInvoice =
                        remoteResponse.body()
                            .orEmpty()
                            .firstOrNull { it.id == record.invoiceId }
                            ?: return@runCatching null
                    AuthoritativeInvoiceSnapshot(
                        version = remoteInvoice.version,
                        paidAmount = remoteInvoice.paidAmount?.toDoubleOrNull() ?: 0.0,
                        totalAmount = remoteInvoice.totalAmount?.toDoubleOrNull() ?: 0.0,
                    )
                } else {
                    null
                }
            }.getOrNull()
        authoritativeSnapshot?.let { return it }

        val localInvoice = invoiceDao.findById(record.invoiceId) ?: return null
        return AuthoritativeInvoiceSnapshot(
            version = localInvoice.version,
            paidAmount = localInvoice.paidAmount.toDoubleOrNull() ?: 0.0,
            totalAmount = localInvoice.totalAmount.toDoubleOrNull() ?: 0.0,
        )
    }

    private suspend fun rebindQueuedPaymentRecordIfNeeded(record: PaymentSyncEntity): PaymentSyncEntity {
        if (!record.invoiceId.startsWith("queued-")) return record

        val queuedInvoice = invoiceDao.findById(record.invoiceId) ?: return record
        val repairOrderId = queuedInvoice.repairOrderId ?: return record

        // A local invoice counts only if it is no longer queued. Otherwise the remote lookup is
        // cached locally, with the queued invoice's repair order and vehicle as fallbacks.
        val syncedInvoice = invoiceDao.findLatestByRepairOrderId(repairOrderId)
            ?.takeIf { !it.id.startsWith("queued-") }
            ?: findRemoteInvoiceByRepairOrderId(repairOrderId)?.let {
                upsertRemoteInvoice(it, repairOrderId, queuedInvoice.vehicleId)
            }
            ?: return record

        // The DAO rebind and the returned copy share one timestamp, so stored and in-memory
        // records agree.
        val rebindUpdatedAt = System.currentTimeMillis()
        paymentSyncDao.rebindInvoice(record.invoiceId, syncedInvoice.id, rebindUpdatedAt)
        return record.copy(
            invoiceId = syncedInvoice.id,
            expectedVersion = syncedInvoice.version,
            updatedAt = rebindUpdatedAt,
        )
    }

    private suspend fun shouldDeferPaymentUntilInvoiceSync(record: PaymentSyncEntity): Boolean {
        if (record.invoiceId.startsWith("queued-")) return true
        val localInvoice = invoiceDao.findById(record.invoiceId)
        if (localInvoice != null) return false
        // Defer only when the invoice exists neither locally nor remotely. A remote hit is cached
        // so later checks stay local.
        return findRemoteInvoiceById(record.invoiceId)?.let { upsertRemoteInvoice(it) } == null
    }

    private suspend fun upsertRemoteInvoice(
        invoice: InvoiceResponse,
        fallbackRepairOrderId: String? = null,
        fallbackVehicleId: String? = null,
    ): InvoiceEntity {
        val entity = invoiceEntityFromResponse(invoice, fallbackRepairOrderId, fallbackVehicleId)
        invoiceDao.upsert(entity)
        return entity
    }

    private suspend fun syncVehicleEventOutboxMutation(record: VehicleEventOutboxEntity): MutationSyncOutcome {
        val inFlightRecord = record.copy(
            syncStatus = "IN_FLIGHT",
            updatedAt = System.currentTimeMillis(),
        )
        // Mark the record IN_FLIGHT before the request. A non-offline throwable is rethrown and
        // leaves it in that state.
        vehicleEventOutboxDao.update(inFlightRecord)
        syncLog("vehicle event outbox in-flight: ${record.eventType} vehicle=${record.vehicleId} retry=${record.retryCount}")

        val response = try {
            api.createVehicleEvent(
                CreateVehicleEventRequest(
                    vehicleId = record.vehicleId,
                    eventType = record.eventType,
                    source = record.source,
                    schemaVersion = record.schemaVersion,
                    sequence = record.sequence,
                    sourceType = record.sourceType,
                    sourceEntityId = record.sourceEntityId,
                    clientEventId = record.id,
                    eventAt = isoTimestamp(record.createdAt),
                    payloadJson = record.payload,
                ),
            )
        } catch (throwable: Throwable) {
            if (!isOfflineSyncableError(throwable)) throw throwable
            return deferVehicleEventTransportFailure(inFlightRecord, throwable)
        }

        return if (response.isSuccessful) {
            vehicleEventOutboxDao.update(
                inFlightRecord.copy(
                    syncStatus = "SYNCED",
                    lastErrorCode = null,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            syncLog("vehicle event outbox success: ${record.eventType} vehicle=${record.vehicleId}")
            MutationSyncOutcome.SYNCED
        } else {
            val error = parseApiError(response)
            // The error code prefers the retryable mapping of the HTTP status, then the body's
            // code, then "UNKNOWN". It is mapped again below so a body code alone can also mark
            // the failure retryable.
            val errorCode = retryableServerErrorCode(response.code(), error.code) ?: error.code ?: "UNKNOWN"
            val retryCode = retryableServerErrorCode(response.code(), errorCode)
            if (retryCode != null) {
                // A rate-limited response leaves retryCount unchanged, so throttling never pushes
                // the record toward DEAD; other retryable codes count. The backoff input is at
                // least 1, so a record at retryCount 0 still gets a non-zero-count delay.
                val nextRetryCount = if (retryCode == "RATE_LIMITED") record.retryCount else record.retryCount + 1
                vehicleEventOutboxDao.update(
                    inFlightRecord.copy(
                        syncStatus = "FAILED",
                        retryCount = nextRetryCount,
                        lastErrorCode = retryCode,
                        nextAttemptAt = System.currentTimeMillis() + backoffDelayMs(nextRetryCount.coerceAtLeast(1)),
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
                syncLog("vehicle event outbox deferred: ${record.eventType} vehicle=${record.vehicleId} code=$retryCode")
                return MutationSyncOutcome.DEFERRED
            }

            val nextRetryCount = record.retryCount + 1
            val nextStatus = nextFailureStatus(nextRetryCount)
            val failedRecord = inFlightRecord.copy(
                syncStatus = nextStatus,
                retryCount = nextRetryCount,
                lastErrorCode = errorCode,
                nextAttemptAt = System.currentTimeMillis() + backoffDelayMs(nextRetryCount),
                updatedAt = System.currentTimeMillis(),
            )
            vehicleEventOutboxDao.update(failedRecord)
            // Only records that reach DEAD enqueue a health entry. Plain FAILED records wait for
            // their next attempt.
            if (nextStatus == "DEAD") {
                enqueueDeadVehicleEventHealth(failedRecord)
            }
            syncLog("vehicle event outbox failed: ${record.eventType} vehicle=${record.vehicleId} code=$errorCode")
            MutationSyncOutcome.FAILED
        }
    }

    /**
     * Writes sync health rows to a local outbox and sends them to the API. Each outcome is recorded
     * back on the row as SYNCED, FAILED (with a backoff time) or a terminal status.
     */
    private suspend fun enqueueDeadVehicleEventHealth(record: VehicleEventOutboxEntity) {
        val now = System.currentTimeMillis()
        val businessImpact = businessImpactForEvent(record.eventType)
        deviceHealthOutboxDao.upsert(
            DeviceHealthOutboxEntity(
                id = "health:${record.id}",
                vehicleId = record.vehicleId,
                deviceId = sessionStore.getOrCreateDeviceId(),
                clientEventId = record.id,
                eventType = record.eventType,
                businessImpact = businessImpact,
                sourceType = record.sourceType,
                sourceEntityId = record.sourceEntityId,
                status = record.syncStatus,
                retryCount = 0,
                lastErrorCode = record.lastErrorCode,
                source = record.source,
                payload = deviceHealthPayloadAdapter.toJson(
                    DeviceHealthEventPayload(
                        record.id,
                        record.payload
                    )
                ),
                syncStatus = OUTBOX_PENDING,
                nextAttemptAt = now,
                createdAt = now,
                updatedAt = now
            )
        )
        syncLog("enqueue device health outbox: ${record.eventType} vehicle=${record.vehicleId} impact=$businessImpact")
    }

    private suspend fun enqueueDeadMutationHealth(
        mutationId: String,
        entityType: String,
        entityId: String,
        operation: String,
        retryCount: Int,
        errorCode: String?
    ) {
        val now = System.currentTimeMillis()
        deviceHealthOutboxDao.upsert(
            DeviceHealthOutboxEntity(
                id = "health:mutation:$mutationId",
                vehicleId = null,
                deviceId = sessionStore.getOrCreateDeviceId(),
                clientEventId = "mutation:$mutationId",
                eventType = "SYNC_MUTATION_DEAD",
                businessImpact = businessImpactForMutation(entityType),
                sourceType = entityType,
                sourceEntityId = entityId,
                status = "DEAD",
                retryCount = retryCount,
                lastErrorCode = errorCode,
                source = ANDROID_SOURCE,
                payload = syncSessionHealthPayloadAdapter.toJson(
                    SyncSessionHealthPayload(
                        mutationId,
                        null,
                        null,
                        null,
                        null,
                        errorCode,
                        entityType,
                        entityId,
                        operation
                    )
                ),
                syncStatus = OUTBOX_PENDING,
                nextAttemptAt = now,
                createdAt = now,
                updatedAt = now
            )
        )
        syncLog("enqueue dead mutation health: $entityType.$operation entity=$entityId code=${errorCode ?: "UNKNOWN"}")
    }

    private suspend fun enqueueSyncSessionHealth(
        sessionId: String,
        eventType: String,
        status: String,
        durationMs: Long,
        result: SyncBatchResult?,
        errorCode: String?
    ) {
        val now = System.currentTimeMillis()
        deviceHealthOutboxDao.upsert(
            DeviceHealthOutboxEntity(
                id = "health:sync-session:$sessionId:$eventType",
                vehicleId = null,
                deviceId = sessionStore.getOrCreateDeviceId(),
                clientEventId = "sync-session:$sessionId:$eventType",
                eventType = eventType,
                businessImpact = "OPERATIONAL",
                sourceType = "SYNC_SESSION",
                sourceEntityId = sessionId,
                status = status,
                retryCount = 0,
                lastErrorCode = errorCode,
                source = ANDROID_SOURCE,
                payload = syncSessionHealthPayloadAdapter.toJson(
                    SyncSessionHealthPayload(
                        sessionId,
                        durationMs,
                        result?.syncedCount,
                        result?.conflictCount,
                        result?.failedCount,
                        errorCode,
                        null,
                        null,
                        null
                    )
                ),
                syncStatus = OUTBOX_PENDING,
                nextAttemptAt = now,
                createdAt = now,
                updatedAt = now
            )
        )
    }

    /**
     * Entity types not listed here are reported as OPERATIONAL.
     */
    private fun businessImpactForMutation(entityType: String): String = when (entityType) {
        "INVOICE", "PAYMENT", "REPAIR_ORDER_ITEM", "INVENTORY_TXN" -> "FINANCIAL"
        "REPAIR_ORDER", "VEHICLE_PROFILE" -> "WORKFLOW"
        else -> "OPERATIONAL"
    }

    private suspend fun syncDeviceHealthOutboxMutation(record: DeviceHealthOutboxEntity): MutationSyncOutcome {
        val inFlightRecord = record.copy(
            syncStatus = OUTBOX_IN_FLIGHT,
            updatedAt = System.currentTimeMillis()
        )
        // The row is persisted as IN_FLIGHT before the network call. Every later update copies
        // inFlightRecord, so the outcome overwrites that state.
        deviceHealthOutboxDao.update(inFlightRecord)
        syncLog("device health outbox in-flight: ${record.eventType} vehicle=${record.vehicleId} retry=${record.retryCount}")

        val response = try {
            api.createDeviceEventHealth(
                CreateDeviceEventHealthRequest(
                    vehicleId = record.vehicleId,
                    deviceId = record.deviceId,
                    clientEventId = record.clientEventId,
                    eventType = record.eventType,
                    businessImpact = record.businessImpact,
                    sourceType = record.sourceType,
                    sourceEntityId = record.sourceEntityId,
                    status = record.status,
                    retryCount = record.retryCount,
                    lastErrorCode = record.lastErrorCode,
                    source = record.source,
                    payloadJson = record.payload
                )
            )
        } catch (throwable: Throwable) {
            // Only errors accepted by isOfflineSyncableError are deferred. Any other throwable
            // propagates after the row was already written as IN_FLIGHT.
            if (!isOfflineSyncableError(throwable)) throw throwable
            return deferDeviceHealthTransportFailure(inFlightRecord, throwable)
        }
        if (response.isSuccessful) {
            // On success the error code is cleared, and retryCount is kept as it was.
            deviceHealthOutboxDao.update(inFlightRecord.copy(lastErrorCode = null, syncStatus = OUTBOX_SYNCED, updatedAt = System.currentTimeMillis()))
            syncLog("device health outbox success: ${record.eventType} vehicle=${record.vehicleId}")
            return MutationSyncOutcome.SYNCED
        }

        val parsedError = parseApiError(response)
        // The HTTP status and parsed code are first resolved to one code, falling back to
        // "UNKNOWN", so lastErrorCode is never null on this path.
        val serverErrorCode = retryableServerErrorCode(response.code(), parsedError.code) ?: parsedError.code ?: "UNKNOWN"
        // Re-checked against the resolved code so that a deferral decision and the stored
        // lastErrorCode use the same value. Null means the error is not deferrable and falls
        // through to the counted failure below.
        val deferrableCode = retryableServerErrorCode(response.code(), serverErrorCode)
        if (deferrableCode != null) {
            // Rate limiting does not count as a failed attempt.
            val nextRetryCount = if (deferrableCode == "RATE_LIMITED") record.retryCount else record.retryCount + 1
            // The count is raised to at least 1 so a rate-limited record still waits. For example,
            // RATE_LIMITED at retryCount 0 keeps the count at 0 but backs off by
            // backoffDelayMs(1).
            val nextAttemptAt = System.currentTimeMillis() + backoffDelayMs(nextRetryCount.coerceAtLeast(1))
            deviceHealthOutboxDao.update(
                inFlightRecord.copy(
                    syncStatus = OUTBOX_FAILED,
                    retryCount = nextRetryCount,
                    lastErrorCode = deferrableCode,
                    nextAttemptAt = nextAttemptAt,
                    updatedAt = System.currentTimeMillis()
                )
            )
            syncLog("device health outbox deferred: ${record.eventType} vehicle=${record.vehicleId} code=$deferrableCode")
            return MutationSyncOutcome.DEFERRED
        }
        // A non-deferrable failure always counts as an attempt. nextFailureStatus decides from the
        // new count whether the row stays retryable or becomes dead.
        val nextRetryCount = record.retryCount + 1
        deviceHealthOutboxDao.update(
            inFlightRecord.copy(
                syncStatus = nextFailureStatus(nextRetryCount),
                retryCount = nextRetryCount,
                lastErrorCode = serverErrorCode,
                nextAttemptAt = System.currentTimeMillis() + backoffDelayMs(nextRetryCount),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("device health outbox failed: ${record.eventType} vehicle=${record.vehicleId} code=$serverErrorCode")
        return MutationSyncOutcome.FAILED
    }

    private suspend fun markInvoiceFailed(record: InvoiceSyncEntity, code: String): MutationSyncOutcome {
        val retryCount = record.retryCount + 1
        val status = nextFailureStatus(retryCount)
        invoiceSyncDao.update(record.copy(syncStatus = status, retryCount = retryCount, lastErrorCode = code, updatedAt = System.currentTimeMillis()))
        // Dead-mutation health is enqueued only when this failure makes the record DEAD. If
        // clientMutationId is null, invoiceId stands in as the mutation id.
        if (status == OUTBOX_DEAD) enqueueDeadMutationHealth(record.clientMutationId ?: record.invoiceId, "INVOICE", record.invoiceId, record.operation, retryCount, code)
        return MutationSyncOutcome.FAILED
    }

    /**
     * Replaces the locally created repair order item with the server's canonical copy and
     * rebinds pending UPDATE/DELETE mutations of the old local id to the canonical id.
     */
    private suspend fun reconcileCreatedRepairOrderItem(
        syncRecord: GenericSyncEntity,
        response: Map<String, Any?>?,
    ) {
        // Every early return here happens before any write, so an unparseable payload or a
        // response without an item id leaves the local row and pending mutations untouched.
        val payload = repairOrderItemPayloadAdapter.fromJson(syncRecord.payload) ?: return
        val repairOrderId = payload.repairOrderId ?: return
        val root = response ?: return
        val canonicalItem = root["item"] as? Map<*, *> ?: return
        val canonicalId = canonicalItem["id"] as? String ?: return
        val oldId = syncRecord.entityId
        val existingShadow = repairOrderItemDao.findById(oldId)

        // Each field prefers the server value, then the local shadow, then the queued payload; a
        // required field missing from all three aborts reconciliation.
        val type = canonicalItem["type"] as? String ?: existingShadow?.type ?: payload.type ?: return
        val linkedIssueId = (canonicalItem["linkedIssueId"] as? String)
            ?: existingShadow?.linkedIssueId
            ?: payload.linkedIssueId
        val referenceId = (canonicalItem["referenceId"] as? String)
            ?: existingShadow?.referenceId
            ?: payload.referenceId
        val description = canonicalItem["description"] as? String
            ?: existingShadow?.description
            ?: payload.description
            ?: return
        val quantity = canonicalItem["quantity"]?.toString()
            ?: existingShadow?.quantity
            ?: payload.quantity?.toString()
            ?: return
        val unitPrice = canonicalItem["unitPrice"]?.toString()
            ?: existingShadow?.unitPrice
            ?: payload.unitPrice?.toString()
            ?: return
        // The last fallback rebuilds the total from the payload, e.g. a product of 25.0 is stored
        // as "25" after stripTrailingZeros.
        val totalPrice = canonicalItem["totalPrice"]?.toString()
            ?: existingShadow?.totalPrice
            ?: payload.quantity?.let { qty ->
                payload.unitPrice?.let { price ->
                    BigDecimal((qty * price).toString()).stripTrailingZeros().toPlainString()
                }
            }
            ?: return
        // Defaults to 1 only when neither the server nor the shadow carries a version.
        val version = (canonicalItem["version"] as? Number)?.toInt()
            ?: existingShadow?.version
            ?: 1
        val updatedAt = (canonicalItem["updatedAt"] as? String)?.let { parseServerTimestamp(it) }
            ?: System.currentTimeMillis()

        // Pending mutations of the same item that still point at the local id
        val dependentRecords = genericSyncDao.listActiveByEntity("REPAIR_ORDER_ITEM", oldId)
            .filter { it.id != syncRecord.id && it.operation in setOf("UPDATE", "DELETE") }

        // When the ids match, the upsert below overwrites the row in place, so deleting first is
        // only needed for a changed id.
        if (oldId != canonicalId) {
            repairOrderItemDao.deleteById(oldId)
        }
        reconcileShadowRepairOrderItems(
            repairOrderId = repairOrderId,
            canonicalId = canonicalId,
            type = type,
            referenceId = referenceId,
            description = description,
            quantity = quantity,
            unitPrice = unitPrice,
            totalPrice = totalPrice,
        )
        repairOrderItemDao.upsert(
            RepairOrderItemEntity(
                id = canonicalId,
                repairOrderId = repairOrderId,
                type = type,
                linkedIssueId = linkedIssueId,
                referenceId = referenceId,
                description = description,
                quantity = quantity,
                unitPrice = unitPrice,
                totalPrice = totalPrice,
                version = version,
                updatedAt = updatedAt,
            ),
        )

        val orderEnvelope = root["order"] as? Map<*, *>
        // The order version is applied only if the server sent one and the order exists locally;
        // it reuses the item's updatedAt.
        val serverOrderVersion = (orderEnvelope?.get("version") as? Number)?.toInt()
        if (serverOrderVersion != null) {
            repairOrderDao.findById(repairOrderId)?.let { repairOrder ->
                repairOrderDao.upsert(
                    repairOrder.copy(version = serverOrderVersion, updatedAt = updatedAt),
                )
            }
        }

        // Rebound mutations are reset to PENDING with cleared retry state and the canonical
        // version, so they retry against the server copy. A payload that fails to parse keeps the
        // old id.
        dependentRecords.forEach { dependent ->
            val dependentPayload = repairOrderItemPayloadAdapter.fromJson(dependent.payload) ?: return@forEach
            dependent.copy(
                entityId = canonicalId,
                payload = repairOrderItemPayloadAdapter.toJson(
                    dependentPayload.copy(
                        expectedItemVersion = version,
                        expectedOrderVersion = serverOrderVersion ?: dependentPayload.expectedOrderVersion,
                    ),
                ),
                syncStatus = "PENDING",
                retryCount = 0,
                lastErrorCode = null,
                updatedAt = System.currentTimeMillis(),
            ).also { rebound ->
                genericSyncDao.update(rebound)
                syncLog("repair-item shadow mutation rebound: ${dependent.operation} $oldId->$canonicalId")
            }
        }
    }

    // Deletes the other items of the repair order that exactly duplicate the canonical item.
    private suspend fun reconcileShadowRepairOrderItems(
        repairOrderId: String,
        canonicalId: String,
        type: String,
        referenceId: String?,
        description: String,
        quantity: String,
        unitPrice: String,
        totalPrice: String
    ) {
        // A null reference id counts as equal to an empty one, and type and description match
        // case-insensitively. The numeric fields are compared as trimmed text, so "2.0" and "2"
        // are not treated as duplicates.
        val duplicates = repairOrderItemDao.listByRepairOrder(repairOrderId)
            .filter { local ->
                local.id != canonicalId &&
                        local.type.equals(type, ignoreCase = true) &&
                        (local.referenceId ?: "") == (referenceId ?: "") &&
                        local.description.trim().equals(description.trim(), ignoreCase = true) &&
                        local.quantity.trim() == quantity.trim() &&
                        local.unitPrice.trim() == unitPrice.trim() &&
                        local.totalPrice.trim() == totalPrice.trim()
            }
        // The canonical item is excluded by id above, so it is never deleted here.
        duplicates.forEach { duplicate ->
            repairOrderItemDao.deleteById(duplicate.id)
        }
    }

    /**
     * Any missing type, description, quantity or unit price means no match. Numbers are normalised
     * to plain text without trailing zeros, so 2.50 becomes "2.5" and 100 stays "100" rather than
     * "1E+2".
     */
    private fun repairOrderItemMatchesPayload(
        item: RepairOrderItemEntity,
        payload: GenericRepairOrderItemPayload
    ): Boolean {
        val type = payload.type ?: return false
        val description = payload.description ?: return false
        val quantity = payload.quantity ?: return false
        val quantityText = BigDecimal(quantity.toString()).stripTrailingZeros().toPlainString()
        val unitPrice = payload.unitPrice ?: return false
        val unitPriceText = BigDecimal(unitPrice.toString()).stripTrailingZeros().toPlainString()
        // The total is derived from quantity times unit price rather than taken from the payload:
        // quantity 2 and unit price 12.5 give 25.0, compared as "25".
        val totalPrice = quantity * unitPrice
        val totalPriceText = BigDecimal(totalPrice.toString()).stripTrailingZeros().toPlainString()
        return item.type.equals(type, ignoreCase = true) &&
                (item.referenceId ?: "") == (payload.referenceId ?: "") &&
                item.description.trim().equals(description.trim(), ignoreCase = true) &&
                item.quantity.trim() == quantityText &&
                item.unitPrice.trim() == unitPriceText &&
                item.totalPrice.trim() == totalPriceText
    }

    // ── Queue / Mutation failure marking ─────────────────────
    private suspend fun markPaymentFailed(mutation: PaymentSyncEntity, code: String): MutationSyncOutcome {
        // The counter is bumped before the status is chosen, so the status reflects this failed
        // attempt.
        val retryCount = mutation.retryCount + 1
        val status = nextFailureStatus(retryCount)
        paymentSyncDao.update(
            mutation.copy(
                syncStatus = status,
                retryCount = retryCount,
                lastErrorCode = code,
                updatedAt = System.currentTimeMillis()
            )
        )
        // A health entry is queued only on the attempt that turns the mutation DEAD.
        if (status == "DEAD") {
            // Without a client mutation id the local id identifies the payment; payments are
            // always reported as CREATE.
            enqueueDeadMutationHealth(
                mutationId = mutation.clientMutationId ?: mutation.localId,
                entityType = "PAYMENT",
                entityId = mutation.invoiceId,
                operation = "CREATE",
                retryCount = retryCount,
                errorCode = code
            )
        }
        syncLog("payment mutation marked failed: invoice=${mutation.invoiceId} code=$code retry=$retryCount")
        return MutationSyncOutcome.FAILED
    }

    private suspend fun markRepairOrderFailed(
        mutation: RepairOrderSyncEntity,
        code: String
    ): MutationSyncOutcome {
        val retryCount = mutation.retryCount + 1
        val status = nextFailureStatus(retryCount)
        repairOrderSyncDao.update(
            mutation.copy(
                syncStatus = status,
                retryCount = retryCount,
                lastErrorCode = code,
                updatedAt = System.currentTimeMillis()
            )
        )
        if (status == "DEAD") {
            // The id comes from repairStatusClientMutationId so it matches the id used for this
            // record elsewhere.
            enqueueDeadMutationHealth(
                mutationId = repairStatusClientMutationId(mutation),
                entityType = "REPAIR_ORDER",
                entityId = mutation.repairOrderId,
                operation = mutation.operation,
                retryCount = retryCount,
                errorCode = code
            )
        }
        syncLog("repair mutation marked failed: repair=${mutation.repairOrderId} code=$code retry=$retryCount")
        return MutationSyncOutcome.FAILED
    }

    private suspend fun markGenericFailed(
        mutation: GenericSyncEntity,
        code: String
    ): MutationSyncOutcome {
        val retryCount = mutation.retryCount + 1
        val status = nextFailureStatus(retryCount)
        genericSyncDao.update(
            mutation.copy(
                syncStatus = status,
                retryCount = retryCount,
                lastErrorCode = code,
                updatedAt = System.currentTimeMillis()
            )
        )
        if (status == "DEAD") {
            enqueueDeadMutationHealth(
                mutationId = mutation.id,
                entityType = mutation.entityType,
                entityId = mutation.entityId,
                operation = mutation.operation,
                retryCount = retryCount,
                errorCode = code
            )
        }
        syncLog("generic mutation marked failed: ${mutation.entityType}.${mutation.operation} entity=${mutation.entityId} code=$code retry=$retryCount")
        return MutationSyncOutcome.FAILED
    }

    // ── Event classification ─────────────────────────────────

    private fun businessImpactForEvent(eventType: String): String = when (eventType) {
        "CHECK_IN_RECORDED" -> "WORKFLOW"
        "PAYMENT_COLLECTED", "DIRECT_SALE_PAYMENT_COLLECTED",
        "INVOICE_WAIVED", "NEGOTIATED_SETTLEMENT" -> "FINANCIAL"
        "JOB_CLOSED" -> "WORKFLOW"
        else -> "OPERATIONAL"
    }

    /**
     * Check order matters: codes in RETRYABLE_SYNC_ERROR_CODES retry for any entity and operation,
     * and repair order or item creates retry on permission or grace-lock codes even when those
     * codes are absent from retryableGenericFailureCodes. A null lastErrorCode matches no set, so
     * it is never retried.
     */
    private fun shouldRetryGenericFailure(mutation: GenericSyncEntity): Boolean {
        val code = mutation.lastErrorCode
        // Reading RETRYABLE_SYNC_ERROR_CODES before it is assigned throws
        // UninitializedPropertyAccessException.
        if (code in RETRYABLE_SYNC_ERROR_CODES) {
            return true
        }
        // Repair order and item creates are also retried after permission or grace-lock errors.
        if (mutation.entityType in setOf(
                "REPAIR_ORDER",
                "REPAIR_ORDER_ITEM"
            ) &&
            mutation.operation == "CREATE" &&
            code in setOf("FORBIDDEN", "PERMISSION_DENIED", "SUBSCRIPTION_GRACE_LOCK")
        ) {
            return true
        }
        if (code !in retryableGenericFailureCodes) {
            return false
        }
        // Repair order items retry on create, update and delete; every other entity type retries
        // only on create.
        if (mutation.entityType == "REPAIR_ORDER_ITEM") {
            return mutation.operation in setOf("CREATE", "UPDATE", "DELETE")
        }
        if (mutation.operation != "CREATE") {
            return false
        }
        return mutation.entityType in setOf(
            "CUSTOMER",
            "VEHICLE",
            "REPAIR_ORDER",
            "REPAIR_ORDER_ITEM",
        )
    }

    /**
     * Unknown and null codes fall through to the generic message.
     */
    private fun describeGenericSyncFailure(mutation: GenericSyncEntity): String {
        return when (mutation.lastErrorCode) {
            "PERMISSION_DENIED" -> "You do not have permission to complete this action."
            "INSUFFICIENT_STOCK" -> "Not enough stock to complete this action."
            "VERSION_CONFLICT" -> "Data changed on server. Refresh and retry."
            "SUBSCRIPTION_GRACE_LOCK" -> "Subscription is in grace period. Vehicle intake can continue, but billing is blocked until renewal."
            "VALIDATION_FAILED", "BAD_REQUEST" -> "The server rejected this action. Check quantity, price, and status."
            "NETWORK_DNS", "NETWORK_IO" -> "Network is unstable right now. We'll retry automatically when the connection returns."
            "NETWORK_TIMEOUT" -> "Mobile network timed out. We'll retry automatically when the connection improves."
            "FORBIDDEN" -> "You do not have permission to complete this action."
            "ENTITY_NOT_FOUND" -> "The item no longer exists on server. Refresh and retry."
            "DEPENDENCY_PENDING" -> "This update is saved on device and waiting for its repair record to finish syncing."
            else -> "Unable to sync this action to server right now."
        }
    }

    private fun describeGenericConflict(record: GenericSyncEntity): String {
        // Unlisted entity types get the generic conflict message.
        return when (record.entityType) {
            "VEHICLE_PROFILE" -> "Vehicle profile changed on another device. Refresh the vehicle and try again."
            "INVENTORY_TXN" -> "Inventory changed on another device. Refresh stock and try again."
            "REPAIR_ORDER_ITEM" -> "Repair item changed on another device. Refresh the job and try again."
            else -> "This action conflicted with newer server data. Refresh and retry."
        }
    }

    private fun describePaymentSyncFailure(code: String?): String {
        // A null code means no server error code was read, so the payment is reported as saved but
        // unconfirmed.
        return when (code) {
            null -> "Payment is saved on this phone but not confirmed by the server yet. Keep the app online and sync before reinstalling."
            "VALIDATION_FAILED", "BAD_REQUEST" -> "The server rejected this payment. Check the amount and method."
            "DEPENDENCY_PENDING" -> "The invoice is still syncing. Keep the app online until the payment is confirmed."
            "RETRY_FINALIZE_INVOICE" -> "The invoice is not ready on the server yet. Keep the app online and try again after sync."
            "ENTITY_NOT_FOUND" -> "The invoice was not found on server. Refresh the job and try again."
            "FINANCIAL_LOCKED" -> "The invoice is not ready on the server yet. Keep the app online and try again after sync."
            "OVERPAYMENT_BLOCKED" -> "The server says this invoice is already paid or the amount is too high. Refresh the job."
            "VERSION_CONFLICT", "REFRESHED_VERSION" -> "Invoice changed on server. Refresh the job and collect again."
            "NETWORK_TIMEOUT" -> "Mobile network timed out before the payment reached the server. The payment is queued; keep the app online and sync before reinstalling."
            "NETWORK_IO", "NETWORK_DNS" -> "Network is unstable, so the payment is queued but not confirmed by the server yet. Keep the app online and sync before reinstalling."
            else -> "Payment is queued but not confirmed by the server yet ($code). Keep the app online and sync before reinstalling."
        }
    }

    private fun normalizeCustomerName(value: String?): String {
        val trimmed = value?.trim().orEmpty()
        return if (trimmed.isBlank()) {
            ""
        } else {
            // A single character gets a trailing period, so "A" becomes "A.". Blank or null input
            // becomes "".
            if (trimmed.length == 1) "$trimmed." else trimmed
        }
    }

    private fun normalizeVehicleMake(value: String?): String {
        val trimmed = value?.trim().orEmpty()
        // Makes shorter than two characters after trimming are stored as "".
        return if (trimmed.length >= 2) trimmed else ""
    }

    private fun normalizeVehicleModel(value: String?): String {
        return value?.trim().orEmpty()
    }

    // Drops the 880 country prefix and accepts only 11-digit local numbers starting with 01.
    private fun normalizeBdPhoneOrNull(value: String?): String? {
        val digits = value.orEmpty().replace(Regex("\\D"), "")
        if (digits.isBlank()) return null
        // Example: "+880 1712-345678" gives the digits 8801712345678, then 1712345678, then
        // 01712345678 once the leading 0 is added.
        val withoutCode = if (digits.startsWith("880")) digits.drop(3) else digits
        val local = if (withoutCode.startsWith("0")) withoutCode else "0$withoutCode"
        return if (Regex("^01\\d{9}$").matches(local)) local else null
    }

    private fun parseApiError(response: Response<*>): ParsedSyncError {
        // No error body gives an empty ParsedSyncError, and a body that fails to parse leaves
        // every field null.
        val body = response.errorBody()?.string() ?: return ParsedSyncError()
        val envelope = runCatching { errorAdapter.fromJson(body) }.getOrNull()
        val details = envelope?.error?.details.orEmpty()
        // A missing or non-numeric currentVersion gives null.
        val currentVersion = (details["currentVersion"] as? Number)?.toInt()
        return ParsedSyncError(
            code = envelope?.error?.code,
            message = envelope?.error?.message,
            currentVersion = currentVersion,
        )
    }

    /**
     * Reads the first match in the raw payload text without parsing the JSON. Digits too large for
     * an Int give null.
     */
    private fun parseExpectedVersion(payload: String): Int? {
        val regex = Regex("\"expectedVersion\"\\s*:\\s*(\\d+)")
        return regex.find(payload)?.groupValues?.getOrNull(1)?.toIntOrNull()
    }

    private suspend fun enqueueGenericMutation(
        entityType: String,
        entityId: String,
        operation: String,
        payload: String,
    ): String {
        // Only the newest pending vehicle enrichment is kept in the queue.
        if (entityType == "VEHICLE_PROFILE" && operation == "ENRICH") {
            genericSyncDao.deletePendingByKey(entityType, entityId, operation)
        }
        val now = System.currentTimeMillis()
        val record = GenericSyncEntity(
            id = UUID.randomUUID().toString(),
            entityType = entityType,
            entityId = entityId,
            operation = operation,
            payload = payload,
            syncStatus = "PENDING",
            lastErrorCode = null,
            createdAt = now,
            updatedAt = now,
        )
        // The record is stored before triggerSync is called, so that call runs with the mutation
        // already queued.
        genericSyncDao.upsert(record)
        syncLog("enqueue generic mutation: $entityType.$operation entity=$entityId")
        triggerSync()
        return record.id
    }

    private suspend fun enqueueCreateAndFinalizeInvoiceForRepair(repairOrderId: String) {
        val existing = genericSyncDao.pendingOperationCount(
            "INVOICE",
            repairOrderId,
            "CREATE_AND_FINALIZE",
        )
        // Repeated calls for the same repair order queue at most one pending CREATE_AND_FINALIZE.
        if (existing > 0) return
        val payload = invoicePayloadAdapter.toJson(
            GenericInvoicePayload(repairOrderId = repairOrderId),
        )
        enqueueGenericMutation(
            entityType = "INVOICE",
            entityId = repairOrderId,
            operation = "CREATE_AND_FINALIZE",
            payload = payload,
        )
    }

    /**
     * Local-only change that bumps the version by one, e.g. 4 becomes 5. A null, blank or unknown
     * id is a no-op.
     */
    private suspend fun reflectLocalRepairStatus(repairOrderId: String?, newStatus: String) {
        if (repairOrderId.isNullOrBlank()) return
        val current = repairOrderDao.findById(repairOrderId) ?: return
        repairOrderDao.upsert(current.copy(status = newStatus, version = current.version + 1, updatedAt = System.currentTimeMillis()))
    }
    /**
     * Never moves the local version backwards: a server version of 3 against a local version of 5
     * keeps 5, while 7 replaces it. A null, blank or unknown id does nothing.
     */
    private suspend fun applyAuthoritativeRepairStatus(repairOrderId: String?, newStatus: String, version: Int) {
        if (repairOrderId.isNullOrBlank()) return
        val current = repairOrderDao.findById(repairOrderId) ?: return
        repairOrderDao.upsert(
            current.copy(
                status = newStatus,
                version = version.coerceAtLeast(current.version),
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }


    private suspend fun reflectLocalPartQueuedCreate(
        localId: String,
        name: String,
        sku: String?,
        barcode: String?,
        unitCost: Double,
        unitPrice: Double,
        minimumStock: Int,
        initialStock: Int,
    ) {
        // The part row and its transaction share one timestamp.
        val now = System.currentTimeMillis()
        // Double.toString gives the shortest decimal form, so 19.99 is stored as "19.99" and not
        // its binary expansion. stripTrailingZeros with toPlainString turns 10.0 into "10" instead
        // of "1E+1".
        partDao.upsert(
            PartEntity(
                id = localId,
                name = name,
                sku = sku,
                barcode = barcode,
                unitCost = BigDecimal(unitCost.toString()).stripTrailingZeros().toPlainString(),
                unitPrice = BigDecimal(unitPrice.toString()).stripTrailingZeros().toPlainString(),
                minimumStock = minimumStock,
                isActive = true,
                currentStock = initialStock,
                avgCost = BigDecimal(unitCost.toString()).stripTrailingZeros().toPlainString(),
                updatedAt = now,
            ),
        )
        // The part row is written even with no stock, but an INITIAL_STOCK entry is logged only
        // for a positive quantity.
        if (initialStock <= 0) return
        // Each call mints a new UUID, so calling twice logs two initial-stock entries.
        inventoryTransactionDao.upsert(
            InventoryTransactionEntity(
                id = UUID.randomUUID().toString(),
                partId = localId,
                referenceType = "INITIAL_STOCK",
                referenceId = localId,
                quantityChange = initialStock,
                unitCost = BigDecimal(unitCost.toString()).stripTrailingZeros().toPlainString(),
                totalCost = BigDecimal((unitCost * initialStock).toString()).stripTrailingZeros().toPlainString(),
                reason = "Initial stock (queued)",
                createdAt = now,
            ),
        )
    }

    private suspend fun reflectLocalInventoryPurchase(
        partId: String,
        quantity: Int,
        unitCost: Double,
        reason: String?,
    ) {
        // An unknown part makes this a silent no-op, with no stock change and no transaction.
        val part = partDao.findById(partId) ?: return
        val now = System.currentTimeMillis()
        partDao.upsert(
            part.copy(
                currentStock = part.currentStock + quantity,
                avgCost = BigDecimal(unitCost.toString()).stripTrailingZeros().toPlainString(),
                updatedAt = now,
            ),
        )
        inventoryTransactionDao.upsert(
            InventoryTransactionEntity(
                id = UUID.randomUUID().toString(),
                partId = partId,
                referenceType = "PURCHASE",
                referenceId = null,
                quantityChange = quantity,
                unitCost = BigDecimal(unitCost.toString()).stripTrailingZeros().toPlainString(),
                totalCost = BigDecimal((unitCost * quantity).toString()).stripTrailingZeros().toPlainString(),
                reason = reason ?: "Android UI purchase",
                createdAt = now,
            ),
        )
    }

    private suspend fun reflectLocalInventoryReturn(
        partId: String,
        quantity: Int,
        unitCost: Double?,
        reason: String?,
    ) {
        val part = partDao.findById(partId) ?: return
        val now = System.currentTimeMillis()
        // Without an explicit cost the part's average cost is used.
        val movementCost = unitCost ?: part.avgCost?.toDoubleOrNull() ?: 0.0
        // Stock never drops below zero, but the transaction keeps the requested quantity. For
        // example, stock 2 and quantity -5 leave stock 0 and log -5.
        partDao.upsert(
            part.copy(
                currentStock = (part.currentStock + quantity).coerceAtLeast(0),
                updatedAt = now,
            ),
        )
        inventoryTransactionDao.upsert(
            InventoryTransactionEntity(
                id = UUID.randomUUID().toString(),
                partId = partId,
                referenceType = "RETURN",
                referenceId = null,
                quantityChange = quantity,
                unitCost = BigDecimal(movementCost.toString()).stripTrailingZeros().toPlainString(),
                totalCost = BigDecimal((movementCost * quantity).toString()).stripTrailingZeros().toPlainString(),
                reason = reason ?: "Android UI return",
                createdAt = now,
            ),
        )
    }

    private suspend fun reflectLocalInventoryAdjust(
        partId: String,
        targetStock: Int,
        reason: String?,
    ) {
        val part = partDao.findById(partId) ?: return
        val now = System.currentTimeMillis()
        // The delta is taken from the stored stock before clamping. For example, stock 5 and
        // target 8 log +3 at avgCost times 3.
        val delta = targetStock - part.currentStock
        // A null or unparseable avgCost counts as zero, so totalCost is 0.
        val unitCost = part.avgCost?.toDoubleOrNull() ?: 0.0
        partDao.upsert(
            part.copy(
                currentStock = targetStock.coerceAtLeast(0),
                updatedAt = now,
            ),
        )
        inventoryTransactionDao.upsert(
            InventoryTransactionEntity(
                id = UUID.randomUUID().toString(),
                partId = partId,
                referenceType = "ADJUST",
                referenceId = null,
                quantityChange = delta,
                unitCost = part.avgCost ?: "0",
                totalCost = BigDecimal((unitCost * delta).toString()).stripTrailingZeros().toPlainString(),
                reason = reason,
                createdAt = now,
            ),
        )
    }

    /**
     * This throws IllegalStateException when the order is missing or its status, in any case, is
     * locked. Otherwise it returns the order for the caller to use.
     */
    private suspend fun requireRepairOrderWorkEditable(repairOrderId: String): RepairOrderEntity {
        val order = repairOrderDao.findById(repairOrderId) ?: error("Repair order not found")
        // Work can no longer change once the order has been invoiced or finished.
        if (order.status.uppercase() in setOf("INVOICED", "DELIVERED", "CLOSED", "CANCELLED")) {
            error("Work is locked after invoice is created")
        }
        return order
    }

    private suspend fun reflectLocalInvoiceFinalized(invoiceId: String) {
        val invoice = invoiceDao.findById(invoiceId) ?: return
        // Status depends only on the parsed paid amount; an unparseable or zero value gives
        // UNPAID.
        val currentPaid = invoice.paidAmount.toDoubleOrNull()
        invoiceDao.upsert(
            invoice.copy(
                status = if (currentPaid != null && currentPaid > 0.0) "PARTIAL" else "UNPAID",
                version = invoice.version + 1,
                updatedAt = System.currentTimeMillis(),
            ),
        )
        reflectLocalRepairStatus(invoice.repairOrderId, "INVOICED")
    }

    private suspend fun reflectLocalPaymentQueued(
        invoiceId: String,
        amount: Double,
        clientMutationId: String,
        createdAt: Long,
    ) {
        val invoice = invoiceDao.findById(invoiceId) ?: return
        val total = invoice.totalAmount.toDoubleOrNull() ?: 0.0
        val currentPaid = invoice.paidAmount.toDoubleOrNull() ?: 0.0
        // Negative amounts are clamped so the paid total never drops below zero; paid 20.0 plus
        // -50.0 stores 0.0 and the status becomes UNPAID.
        val nextPaid = (currentPaid + amount).coerceAtLeast(0.0)
        val nextStatus = when {
            // The positive-total guard keeps zero-total or unparseable-total invoices from ever
            // reaching PAID; with any positive payment they stay PARTIAL.
            nextPaid >= total && total > 0.0 -> "PAID"
            nextPaid > 0.0 -> "PARTIAL"
            else -> "UNPAID"
        }
        val now = System.currentTimeMillis()
        invoiceDao.upsert(
            invoice.copy(
                paidAmount = nextPaid.toString(),
                status = nextStatus,
                version = invoice.version + 1,
                updatedAt = now,
            ),
        )
        // Each queued payment gets a fresh row id, so only clientMutationId links retries of the
        // same payment.
        paymentDao.upsert(
            PaymentEntity(
                UUID.randomUUID().toString(),
                invoiceId,
                clientMutationId,
                createdAt,
            ),
        )
    }

    private fun deriveInvoiceCollectionStatus(
        totalAmount: String,
        paidAmount: String,
        fallbackStatus: String,
    ): String {
        val total = totalAmount.toDoubleOrNull() ?: return fallbackStatus
        val paid = paidAmount.toDoubleOrNull() ?: return fallbackStatus
        return when {
            paid >= total && total > 0.0 -> "PAID"
            paid > 0.0 -> "PARTIAL"
            // A negative paid amount matches no branch and keeps the fallback status.
            paid == 0.0 -> "UNPAID"
            else -> fallbackStatus
        }
    }

    private suspend fun queueLocalInvoiceForRepair(
        repairOrderId: String,
        invoiceId: String = "queued-${UUID.randomUUID()}",
        version: Int = 1,
    ): InvoiceResponse {
        val existing = invoiceDao.findLatestByRepairOrderId(repairOrderId)
        // Reuse the existing row only if it has no invoice number yet or is a queued placeholder.
        val reusableExisting = existing?.takeIf { it.invoiceNumber == null || it.id.startsWith("queued-") }
        val items = repairOrderItemDao.listByRepairOrder(repairOrderId)
        // Unparseable item prices count as zero; "10.5", "x" and "4" total 14.5.
        val totalAmount = items.sumOf { it.totalPrice.toDoubleOrNull() ?: 0.0 }
        val resolvedInvoiceId = reusableExisting?.id ?: invoiceId
        val resolvedVersion = maxOf(version, reusableExisting?.version ?: 0)

        invoiceDao.upsert(
            InvoiceEntity(
                id = resolvedInvoiceId,
                repairOrderId = repairOrderId,
                vehicleId = reusableExisting?.vehicleId,
                invoiceNumber = reusableExisting?.invoiceNumber,
                totalAmount = totalAmount.toString(),
                paidAmount = reusableExisting?.paidAmount ?: "0",
                status = reusableExisting?.status ?: "UNPAID",
                version = resolvedVersion.coerceAtLeast(1),
                dueDate = reusableExisting?.dueDate,
                updatedAt = System.currentTimeMillis(),
            ),
        )

        reflectLocalRepairStatus(repairOrderId, "INVOICED")
        return InvoiceResponse(
            id = resolvedInvoiceId,
            repairOrderId = repairOrderId,
            invoiceNumber = reusableExisting?.invoiceNumber,
            version = resolvedVersion.coerceAtLeast(1),
            status = reusableExisting?.status ?: "UNPAID",
            totalAmount = totalAmount.toString(),
            paidAmount = reusableExisting?.paidAmount ?: "0",
        )
    }

    private fun shouldQueueInvoiceFallback(httpStatus: Int, errorCode: String?): Boolean =
        when {
            httpStatus == 404 -> true
            httpStatus == 408 -> true
            httpStatus == 409 || httpStatus == 425 || httpStatus == 429 -> true
            httpStatus in 500..599 -> true
            errorCode in setOf("ENTITY_NOT_FOUND", "INTERNAL_ERROR", "TIMEOUT") -> true
            else -> false
        }

    private fun badResponse(message: String): Response<Map<String, Any>> =
        Response.error(400, message.toResponseBody("text/plain".toMediaType()))

    private fun responseToMap(response: Response<*>): Response<Map<String, Any>> {
        if (response.isSuccessful) {
            return Response.success(emptyMap())
        }
        return Response.error(
            response.code(),
            response.errorBody() ?: "".toResponseBody("application/json".toMediaType()),
        )
    }

    /**
     * Only I/O failures count as offline-syncable; HTTP error responses do not.
     */
    private fun isOfflineSyncableError(throwable: Throwable): Boolean = throwable is IOException

    private fun isHardSyncConflict(syncStatus: String, lastErrorCode: String?): Boolean =
        when (syncStatus) {
            "CONFLICT" -> true
            "FAILED", "DEAD" -> lastErrorCode !in RETRYABLE_SYNC_ERROR_CODES
            else -> false
        }

    /**
     * A FAILED row with a retryable code counts as pending here and not as a hard conflict. A DEAD
     * row with a retryable code is neither.
     */
    private fun isPendingLikeSyncState(syncStatus: String, lastErrorCode: String?): Boolean =
        when (syncStatus) {
            "PENDING", "IN_FLIGHT" -> true
            "FAILED" -> lastErrorCode in RETRYABLE_SYNC_ERROR_CODES
            else -> false
        }


    /**
     * Moves repair order updates that failed with ENTITY_NOT_FOUND back to PENDING
     * while a create for the same repair order is still queued.
     */
    private suspend fun requeueRepairOrderUpdatesWaitingForCreate(now: Long) {
        // A create still counts as queued while FAILED or IN_FLIGHT, not only PENDING. A DEAD
        // create does not count, so its updates stay where they are.
        val pending = buildList<GenericSyncEntity> {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
        }
        val pendingCreateRepairOrderIds = pending
            .asSequence()
            .filter { it.entityType == "REPAIR_ORDER" && it.operation == "CREATE" }
            .map { it.entityId }
            .toSet()
        // With no queued create there is nothing to wait on, so the FAILED and DEAD lists are
        // never read.
        if (pendingCreateRepairOrderIds.isEmpty()) return

        // DEAD updates are revived too, not only FAILED ones.
        val failedAndDead = buildList<GenericSyncEntity> {
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("DEAD"))
        }
        val requeueTargets = failedAndDead.filter { entity ->
            entity.entityType == "REPAIR_ORDER" &&
                entity.operation == "UPDATE" &&
                entity.entityId in pendingCreateRepairOrderIds &&
                entity.lastErrorCode == "ENTITY_NOT_FOUND"
        }

        // nextAttemptAt = now makes each update eligible at once. Its ENTITY_NOT_FOUND code is
        // replaced by DEPENDENCY_PENDING.
        requeueTargets.forEach { entity ->
            genericSyncDao.update(
                entity.copy(
                    syncStatus = "PENDING",
                    lastErrorCode = "DEPENDENCY_PENDING",
                ),
            )
            syncLog("requeued repair update waiting for create sync: entity=${entity.entityId}")
        }
    }

    private suspend fun recoverOrphanedRepairOrderUpdatesAsCreates(now: Long) {
        // Reads every queued state, so a CREATE that is failed, dead or in conflict still counts
        // as already queued and blocks a second one.
        val pending = buildList {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("DEAD"))
            addAll(genericSyncDao.listByStatus("CONFLICT"))
        }
        val repairRows = pending.filter { it.entityType == "REPAIR_ORDER" }
        val createdIds = repairRows
            .filter { it.operation == "CREATE" }
            .map { it.entityId }
            .toSet()
        // Only updates the server rejected with ENTITY_NOT_FOUND; grouping means each entity is
        // recovered once however many updates it has.
        val updatesByEntity = repairRows
            .filter { it.operation == "UPDATE" && it.lastErrorCode == "ENTITY_NOT_FOUND" }
            .groupBy { it.entityId }

        updatesByEntity.forEach { (entityId, updates) ->
            val order = repairOrderDao.findById(entityId)
            // With no local row there is nothing to rebuild a create from, so every active row for
            // the entity is resolved.
            if (order == null) {
                // Entity missing remotely and locally: this sync item cannot succeed.
                genericSyncDao.resolveActiveByEntity(
                    entityType = "REPAIR_ORDER",
                    entityId = entityId,
                    updatedAt = now
                )
                syncLog("cleared orphan repair sync rows without local order: entity=$entityId")
                return@forEach
            }
            // Enqueue a CREATE only when none exists, to avoid duplicates. It is built from the
            // current local row, so it already holds what the updates carried.
            if (entityId !in createdIds) {
                val recoveredPayload = GenericRepairOrderPayload(
                    id = order.id,
                    vehicleId = order.vehicleId,
                    complaint = order.complaint,
                    diagnosisIssues = decodeDiagnosisIssuesJson(order.diagnosisIssuesJson),
                    priority = order.priority,
                    mileage = order.mileage,
                    checkInBodyCondition = order.checkInBodyCondition,
                    checkInColor = order.checkInColor,
                    checkInNotes = order.checkInNotes,
                    assignedTo = order.assignedTo
                )
                genericSyncDao.upsert(
                    GenericSyncEntity(
                        id = UUID.randomUUID().toString(),
                        entityType = "REPAIR_ORDER",
                        entityId = order.id,
                        operation = "CREATE",
                        payload = repairOrderPayloadAdapter.toJson(recoveredPayload),
                        syncStatus = "PENDING",
                        retryCount = 0,
                        lastErrorCode = null,
                        createdAt = now,
                        updatedAt = now
                    )
                )
                syncLog("recovered missing repair create from local order: entity=$entityId")
            }
            // These updates are retired as SYNCED because the recovered or existing CREATE now
            // carries the order's state.
            updates.forEach { update ->
                genericSyncDao.update(update.copy(syncStatus = "SYNCED", lastErrorCode = null, updatedAt = now))
            }
            syncLog("retired orphan repair updates after create recovery: entity=$entityId count=${updates.size}")
        }
    }

    /**
     * FAILED and DEAD rows that pass shouldRetryGenericFailure go back to PENDING with retryCount
     * restarted at zero.
     */
    private suspend fun requeueRetryableGenericFailures(now: Long) {
        val retryable = buildList {
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("DEAD"))
        }.filter { shouldRetryGenericFailure(it) }
        retryable.forEach { record ->
            genericSyncDao.update(
                record.copy(
                    syncStatus = "PENDING",
                    retryCount = 0,
                    updatedAt = now
                )
            )
            syncLog(
                "requeued retryable generic failure: ${record.entityType}.${record.operation} entity=${record.entityId} " +
                    "code=${record.lastErrorCode}"
            )
        }
    }

    // Heals create entries whose vehicle, repair order or customer dependency is missing locally,
    // and requeues them.
    private suspend fun healVehicleAndRepairCreateDependencyChain(now: Long) {
        // One snapshot of every non-synced queue row drives both passes. Rows inserted or updated
        // inside the loops below are not seen again until the next call.
        val pending = buildList {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("DEAD"))
            addAll(genericSyncDao.listByStatus("CONFLICT"))
        }
        // Customer lookups use the state at the start of the pass. Upserts and deletes made in
        // pass A do not change this map.
        val customerEntities = customerDao.list()
        val customersById = customerEntities.associateBy { it.id }
        // Grouped into lists because one entity can have several queued creates.
        val customerCreateByEntityId = pending
            .filter { it.entityType == "CUSTOMER" && it.operation == "CREATE" }
            .groupBy { it.entityId }
        val vehicleCreateByEntityId = pending
            .filter { it.entityType == "VEHICLE" && it.operation == "CREATE" }
            .groupBy { it.entityId }

        // Recovery pass A: vehicle create failed with ENTITY_NOT_FOUND.
        // Re-point to remote vehicle when plate matches; if no remote vehicle exists,
        // probe the remote customer by phone before recreating the local customer.
        val notFoundVehicleCreates = pending.filter {
            // Only vehicle creates whose last failure was ENTITY_NOT_FOUND enter this pass. Other
            // error codes are left untouched.
            it.entityType == "VEHICLE" &&
                it.operation == "CREATE" &&
                it.lastErrorCode == "ENTITY_NOT_FOUND"
        }
        for (queueItem in notFoundVehicleCreates) {
            val localVehicle = vehicleDao.findById(queueItem.entityId)
            if (localVehicle == null) {
                // With no local vehicle there is nothing to upload, so every active row for that
                // entity is resolved instead of retried.
                genericSyncDao.resolveActiveByEntity(
                    entityType = "VEHICLE",
                    entityId = queueItem.entityId,
                    updatedAt = now,
                )
                syncLog("cleared orphan vehicle create without local vehicle: entity=${queueItem.entityId}")
                continue
            }
            // A null, empty or whitespace-only plate becomes null, which skips the remote plate
            // lookup entirely. Otherwise it is normalized before searching.
            val localPlate = localVehicle.plateNumber
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let(::normalizeBdPlate)

            val remotePlateVehicle = localPlate?.let { plate ->
                findRemoteVehicleByPlate(plate)
            }
            if (remotePlateVehicle != null) {
                // The remote row is written first so repair orders and queued payloads have a
                // target before the local row is deleted. When the ids are equal, this upsert
                // overwrites the local row in place.
                vehicleDao.upsert(
                    localVehicle.copy(
                        id = remotePlateVehicle.id,
                        make = remotePlateVehicle.make,
                        model = remotePlateVehicle.model,
                        plateNumber = remotePlateVehicle.plateNumber?.takeIf { it.isNotBlank() } ?: localPlate,
                        updatedAt = now,
                    ),
                )
                // Rebinding and deletion only happen when the ids differ. Otherwise deleting would
                // remove the row just upserted.
                if (remotePlateVehicle.id != localVehicle.id) {
                    repairOrderDao.rebindVehicleId(localVehicle.id, remotePlateVehicle.id, now)
                    rebindQueuedRepairOrderVehicleReferences(localVehicle.id, remotePlateVehicle.id, now)
                    vehicleDao.deleteById(localVehicle.id)
                }
                // Resolved by the old local id. The vehicle already exists remotely, so its create
                // is no longer sent.
                genericSyncDao.resolveActiveByEntity(
                    entityType = "VEHICLE",
                    entityId = queueItem.entityId,
                    updatedAt = now,
                )
                syncLog(
                    "healed vehicle create from existing remote vehicle: local=${queueItem.entityId} remote=${remotePlateVehicle.id} plate=$localPlate",
                )
                continue
            }

            val localCustomer = localVehicle.customerId?.let(customersById::get)
            val linkedCustomerCreates = localVehicle.customerId?.let { customerCreateByEntityId[it] }.orEmpty()
            // Without a local customer, or with a customer create already queued, no phone probe
            // is made. The code is DEPENDENCY_PENDING only when a customer create exists;
            // otherwise it is cleared to null.
            if (localCustomer == null || linkedCustomerCreates.isNotEmpty()) {
                genericSyncDao.update(
                    queueItem.copy(
                        syncStatus = "PENDING",
                        retryCount = 0,
                        lastErrorCode = if (linkedCustomerCreates.isNotEmpty()) "DEPENDENCY_PENDING" else null,
                        updatedAt = now,
                    ),
                )
                syncLog(
                    "requeued vehicle create after dependency heal: vehicle=${localVehicle.id} dependencyPending=${linkedCustomerCreates.isNotEmpty()}",
                )
                continue
            }

            // A phone that does not normalize gives null and skips the remote lookup. The flow
            // then falls through to recreating the customer.
            val normalizedCustomerPhone = normalizeBdPhoneOrNull(localCustomer.phone)
            val remoteCustomer = normalizedCustomerPhone?.let { normalizedPhone ->
                findRemoteCustomerByPhone(normalizedPhone)
            }
            if (remoteCustomer != null) {
                // A blank remote name falls back to the local name. Phone, email and address each
                // keep the local value only when the remote one is null.
                val remoteName = remoteCustomer.name.ifBlank { localCustomer.name }
                customerDao.upsert(
                    CustomerEntity(
                        id = remoteCustomer.id,
                        name = remoteName,
                        phone = remoteCustomer.phone ?: normalizedCustomerPhone,
                        email = remoteCustomer.email ?: localCustomer.email,
                        address = remoteCustomer.address ?: localCustomer.address,
                        version = remoteCustomer.version,
                        updatedAt = now,
                    ),
                )
                // Same order as for vehicles: vehicles and their queued payloads are rebound
                // before the old customer row is deleted.
                if (remoteCustomer.id != localCustomer.id) {
                    vehicleDao.rebindCustomerId(localCustomer.id, remoteCustomer.id, now)
                    rebindQueuedVehicleCustomerReferences(localCustomer.id, remoteCustomer.id, now)
                    customerDao.deleteById(localCustomer.id)
                }
                syncLog(
                    "healed missing vehicle dependency from existing remote customer: local=${localCustomer.id} remote=${remoteCustomer.id}",
                )
                genericSyncDao.update(
                    queueItem.copy(
                        syncStatus = "PENDING",
                        retryCount = 0,
                        lastErrorCode = null,
                        updatedAt = now,
                    ),
                )
                syncLog("requeued vehicle create after dependency heal: vehicle=${localVehicle.id} dependencyPending=false")
                continue
            }

            // baseVersion is null because this is sent as a fresh create of the local customer
            // under its local id.
            val recoveredCustomerPayload = GenericCustomerPayload(
                id = localCustomer.id,
                name = localCustomer.name,
                phone = localCustomer.phone,
                email = localCustomer.email,
                address = localCustomer.address,
                expectedVersion = null,
            )
            // The vehicle create below is marked DEPENDENCY_PENDING so it waits for this customer
            // create.
            genericSyncDao.upsert(
                GenericSyncEntity(
                    id = UUID.randomUUID().toString(),
                    entityType = "CUSTOMER",
                    entityId = localCustomer.id,
                    operation = "CREATE",
                    payload = customerPayloadAdapter.toJson(recoveredCustomerPayload),
                    syncStatus = "PENDING",
                    retryCount = 0,
                    lastErrorCode = null,
                    createdAt = now,
                    updatedAt = now,
                ),
            )
            syncLog("recovered missing customer create for vehicle dependency: customer=${localCustomer.id} vehicle=${localVehicle.id}")
            genericSyncDao.update(
                queueItem.copy(
                    syncStatus = "PENDING",
                    retryCount = 0,
                    lastErrorCode = "DEPENDENCY_PENDING",
                    updatedAt = now,
                ),
            )
            syncLog("requeued vehicle create after dependency heal: vehicle=${localVehicle.id} dependencyPending=true")
        }

        // Recovery pass B: repair create failed on its vehicle dependency while the repair exists locally.
        // First try to find the vehicle by plate on remote; only recreate/queue vehicle
        // if remote fallback also fails.
        val notFoundRepairCreates = pending.filter {
            // Repair creates accept a wider set of failure codes than vehicle creates, including
            // permission and grace-lock errors.
            it.entityType == "REPAIR_ORDER" &&
                it.operation == "CREATE" &&
                it.lastErrorCode in setOf("ENTITY_NOT_FOUND", "FORBIDDEN", "PERMISSION_DENIED", "SUBSCRIPTION_GRACE_LOCK")
        }
        for (queueItem in notFoundRepairCreates) {
            val localOrder = repairOrderDao.findById(queueItem.entityId)
            if (localOrder == null) {
                genericSyncDao.resolveActiveByEntity(
                    entityType = "REPAIR_ORDER",
                    entityId = queueItem.entityId,
                    updatedAt = now,
                )
                syncLog("cleared orphan repair create without local repair: entity=${queueItem.entityId}")
                continue
            }
            // This looks up the snapshot taken before pass A, so a vehicle re-pointed above is
            // found here under its old id.
            val linkedVehicleCreates = vehicleCreateByEntityId[localOrder.vehicleId].orEmpty()
            // Any unsynced create for the vehicle means the repair must wait instead of probing
            // remote.
            if (linkedVehicleCreates.any { it.syncStatus != "SYNCED" }) {
                genericSyncDao.update(
                    queueItem.copy(
                        syncStatus = "PENDING",
                        retryCount = 0,
                        lastErrorCode = "DEPENDENCY_PENDING",
                        updatedAt = now,
                    ),
                )
                syncLog("requeued repair create after vehicle dependency heal: repair=${localOrder.id} dependencyPending=true")
                continue
            }
            val localVehicle = vehicleDao.findById(localOrder.vehicleId)
            // Without the local vehicle the repair cannot be sent, so its queue rows are resolved.
            if (localVehicle == null) {
                genericSyncDao.resolveActiveByEntity(
                    entityType = "REPAIR_ORDER",
                    entityId = queueItem.entityId,
                    updatedAt = now,
                )
                syncLog("cleared orphan repair create without local vehicle: repair=${localOrder.id} vehicle=${localOrder.vehicleId}")
                continue
            }
            val localPlate = localVehicle.plateNumber
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let(::normalizeBdPlate)
            val remotePlateVehicle = localPlate?.let { plate ->
                findRemoteVehicleByPlate(plate)
            }
            if (remotePlateVehicle != null) {
                vehicleDao.upsert(
                    localVehicle.copy(
                        id = remotePlateVehicle.id,
                        make = remotePlateVehicle.make,
                        model = remotePlateVehicle.model,
                        plateNumber = remotePlateVehicle.plateNumber?.takeIf { it.isNotBlank() } ?: localPlate,
                        updatedAt = now,
                    ),
                )
                // This stays false when the remote id equals the local id, because no rebind
                // happened.
                var dependencyPending = false
                if (remotePlateVehicle.id != localVehicle.id) {
                    repairOrderDao.rebindVehicleId(localVehicle.id, remotePlateVehicle.id, now)
                    rebindQueuedRepairOrderVehicleReferences(localVehicle.id, remotePlateVehicle.id, now)
                    vehicleDao.deleteById(localVehicle.id)
                    // The remote vehicle may itself still have an unsynced create queued.
                    dependencyPending = vehicleCreateByEntityId[remotePlateVehicle.id].orEmpty()
                        .any { it.syncStatus != "SYNCED" }
                    syncLog(
                        "healed repair create from existing remote vehicle: repair=${localOrder.id} localVehicle=${localVehicle.id} remoteVehicle=${remotePlateVehicle.id}",
                    )
                }
                genericSyncDao.update(
                    queueItem.copy(
                        syncStatus = "PENDING",
                        retryCount = 0,
                        lastErrorCode = if (dependencyPending) "DEPENDENCY_PENDING" else null,
                        updatedAt = now,
                    ),
                )
                syncLog("requeued repair create after vehicle dependency heal: repair=${localOrder.id} dependencyPending=$dependencyPending")
                continue
            }
            // Reaching this point means every create for this vehicle is SYNCED, or none exists.
            // Only the no-create case synthesizes one.
            if (linkedVehicleCreates.isEmpty()) {
                // The payload carries the raw local plate, not the normalized one used for the
                // lookup.
                val recoveredVehiclePayload = GenericVehiclePayload(
                    id = localVehicle.id,
                    customerId = localVehicle.customerId,
                    make = localVehicle.make,
                    model = localVehicle.model,
                    year = localVehicle.year,
                    vin = localVehicle.vin,
                    plateNumber = localVehicle.plateNumber,
                    expectedVersion = null,
                )
                genericSyncDao.upsert(
                    GenericSyncEntity(
                        id = UUID.randomUUID().toString(),
                        entityType = "VEHICLE",
                        entityId = localVehicle.id,
                        operation = "CREATE",
                        payload = vehiclePayloadAdapter.toJson(recoveredVehiclePayload),
                        syncStatus = "PENDING",
                        retryCount = 0,
                        lastErrorCode = null,
                        createdAt = now,
                        updatedAt = now,
                    ),
                )
                syncLog("recovered missing vehicle create for repair dependency: vehicle=${localVehicle.id} repair=${localOrder.id}")
                genericSyncDao.update(
                    queueItem.copy(
                        syncStatus = "PENDING",
                        retryCount = 0,
                        lastErrorCode = "DEPENDENCY_PENDING",
                        updatedAt = now,
                    ),
                )
                syncLog("requeued repair create after vehicle dependency heal: repair=${localOrder.id} dependencyPending=true")
            } else {
                // Every vehicle create for this vehicle is already SYNCED, so the repair is
                // retried with no dependency flag.
                genericSyncDao.update(
                    queueItem.copy(
                        syncStatus = "PENDING",
                        retryCount = 0,
                        lastErrorCode = null,
                        updatedAt = now,
                    ),
                )
                syncLog("requeued repair create after vehicle dependency heal: repair=${localOrder.id} dependencyPending=false")
            }
        }
    }


    // Moves failed, dead and conflicting customer creates that carry a valid phone back to pending.
    private suspend fun requeuePotentialDuplicateCustomerCreates(now: Long) {
        val quarantined = buildList {
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("DEAD"))
            addAll(genericSyncDao.listByStatus("CONFLICT"))
        }
        // Requeued records get attempts reset to 0 and become due at now, so they are picked up on
        // the next pass.
        quarantined
            .filter { it.entityType == "CUSTOMER" && it.operation == "CREATE" }
            .mapNotNull { record ->
                val payload = customerPayloadAdapter.fromJson(record.payload) ?: return@mapNotNull null
                // The normalized phone is only a gate and is discarded. A missing phone or one
                // that fails normalization leaves the record where it is.
                payload.phone?.let(::normalizeBdPhoneOrNull) ?: return@mapNotNull null
                record
            }
            .forEach { record ->
                genericSyncDao.update(
                    record.copy(
                        syncStatus = "PENDING",
                        retryCount = 0,
                        lastErrorCode = "DUPLICATE_LOOKUP_PENDING"
                    )
                )
                syncLog("requeued customer create for duplicate reconciliation: entity=${record.entityId}")
            }
    }

    private suspend fun shouldDeferRepairOrderUpdateUntilCreate(
        record: GenericSyncEntity,
        httpStatus: Int,
        errorCode: String?
    ): Boolean {
        if (record.entityType != "REPAIR_ORDER" || record.operation != "UPDATE") {
            return false
        }
        // Either a 404 or the ENTITY_NOT_FOUND code counts as missing.
        val missingEntityByStatus = httpStatus == 404
        val missingEntityByCode = errorCode == "ENTITY_NOT_FOUND"
        if (!missingEntityByStatus && !missingEntityByCode) {
            return false
        }

        // Only a CREATE in PENDING, FAILED or IN_FLIGHT defers the update. A DEAD or CONFLICT
        // create lets the missing-entity error stand.
        val relatedCreate = buildList {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
        }.any { candidate ->
            candidate.entityType == "REPAIR_ORDER" &&
                candidate.entityId == record.entityId &&
                candidate.operation == "CREATE"
        }
        return relatedCreate
    }

    private suspend fun shouldDeferInvoiceUntilRepairStatusSync(record: GenericSyncEntity): Boolean {
        if (record.entityType != "INVOICE" || record.operation != "CREATE_AND_FINALIZE") {
            return false
        }
        val payload = invoicePayloadAdapter.fromJson(record.payload) ?: return false
        val repairOrderId = payload.repairOrderId ?: return false

        // A status sync targeting DELIVERED or CLOSED, in any case, does not hold the invoice
        // back.
        val pendingStatusSync = buildList {
            addAll(repairOrderSyncDao.listByStatus("PENDING"))
            addAll(repairOrderSyncDao.listByStatus("IN_FLIGHT"))
        }.any { candidate ->
            candidate.repairOrderId == repairOrderId &&
                candidate.operation == "STATUS_TRANSITION" &&
                !candidate.toStatus.equals("DELIVERED", ignoreCase = true) &&
                !candidate.toStatus.equals("CLOSED", ignoreCase = true)
        }
        return pendingStatusSync
    }

    /**
     * Order matters: HTTP status wins over errorCode. For example, 503 with code TIMEOUT yields
     * INTERNAL_ERROR. Returns null when nothing matches.
     */
    private fun retryableServerErrorCode(httpStatus: Int, errorCode: String?): String? {
        if (httpStatus == 408) return "TIMEOUT"
        if (httpStatus == 429 || httpStatus == 425) return "RATE_LIMITED"
        if (httpStatus in 500..599 || errorCode == "INTERNAL_ERROR") return "INTERNAL_ERROR"
        if (errorCode == "TIMEOUT") return "TIMEOUT"
        return null
    }

    private suspend fun searchVehiclesByPlateLocal(query: String): List<VehicleSearchOption> {
        val trimmed = query.trim()
        // A blank query returns nothing instead of every vehicle.
        if (trimmed.isBlank()) {
            return emptyList()
        }
        val normalized = normalizeBdPlate(trimmed)
        val compact = compactPlate(normalized)
        // Sorting by registration happens before take(20), so the first 20 alphabetically are
        // returned.
        return vehicleDao.list()
            .asSequence()
            .filter {
                val plate = normalizeBdPlate(it.plateNumber.orEmpty())
                // A vehicle matches on the normalized plate, the compact form, or the raw
                // registration.
                plate.contains(normalized, ignoreCase = true) ||
                    compactPlate(plate).contains(compact) ||
                    it.plateNumber.orEmpty().contains(trimmed, ignoreCase = true)
            }
            .sortedBy { it.plateNumber }
            .map(VehicleSearchOptionMapper)
            .take(20)
            .toList()
    }

    /**
     * The regex removes everything outside a-z0-9 after lowercasing, including spaces, dashes and
     * non-ASCII letters.
     */
    internal fun compactPlate(value: String): String =
        normalizeBdPlate(value).lowercase().replace("[^a-z0-9]".toRegex(), "")

    private suspend fun createLocalVehicleFromPlate(plateNumber: String): VehicleSearchOption {
        val normalizedPlate = normalizeBdPlate(plateNumber)
        val customerId = UUID.randomUUID().toString()
        val customerTs = System.currentTimeMillis()

        // The customer is written first because the vehicle row points at customerId. The plate
        // stands in as the name since no other customer detail exists yet.
        createCustomerLocal(
            CustomerEntity(
                id = customerId,
                name = normalizedPlate,
                phone = null,
                email = null,
                address = null,
                updatedAt = customerTs
            )
        )

        val vehicleId = UUID.randomUUID().toString()
        val vehicleTs = System.currentTimeMillis()
        // Make and model are left blank. The stored plate is the normalized form, so later
        // searches compare against the same spelling.
        val newVehicle = VehicleEntity(
            vehicleId,
            customerId,
            "",
            "",
            null,
            null,
            normalizedPlate,
            1,
            vehicleTs
        )
        createVehicleLocal(newVehicle)

        // plateNumber is nullable on the entity, so orEmpty keeps the option's plate non-null.
        return VehicleSearchOption(
            newVehicle.id,
            newVehicle.plateNumber.orEmpty(),
            newVehicle.make,
            newVehicle.model
        )
    }

    /**
     * Extends IOException so rate limiting counts as a transport failure, reported with its own
     * RATE_LIMITED code.
     */
    private class SyncRateLimitedException : IOException("Server is rate limiting sync; retry later.")

    /**
     * Order matters: all three specific types are IOExceptions, so they must be matched before the
     * fallback. Any other throwable, even one that is not an IOException, is reported as
     * NETWORK_IO.
     */
    private fun transportErrorCode(throwable: Throwable): String = when (throwable) {
        is SyncRateLimitedException -> "RATE_LIMITED"
        is SocketTimeoutException -> "NETWORK_TIMEOUT"
        is UnknownHostException -> "NETWORK_DNS"
        else -> "NETWORK_IO"
    }

    private suspend fun deferRepairOrderTransportFailure(
        record: RepairOrderSyncEntity,
        throwable: Throwable
    ): MutationSyncOutcome {
        // The row goes back to PENDING with no retry count or delay, so the next sync pass tries
        // it again. lastError keeps only the transport code, not the message.
        repairOrderSyncDao.update(
            record.copy(
                syncStatus = "PENDING",
                lastErrorCode = transportErrorCode(throwable),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("repair mutation deferred for transport failure: repair=${record.repairOrderId} code=${transportErrorCode(throwable)}")
        return MutationSyncOutcome.DEFERRED
    }

    private suspend fun deferGenericTransportFailure(
        record: GenericSyncEntity,
        throwable: Throwable
    ): MutationSyncOutcome {
        genericSyncDao.update(
            record.copy(
                syncStatus = "PENDING",
                lastErrorCode = transportErrorCode(throwable),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("generic mutation deferred for transport failure: ${record.entityType}.${record.operation} entity=${record.entityId} code=${transportErrorCode(throwable)}")
        return MutationSyncOutcome.DEFERRED
    }

    private suspend fun deferInvoiceTransportFailure(
        record: InvoiceSyncEntity,
        throwable: Throwable
    ): MutationSyncOutcome {
        invoiceSyncDao.update(
            record.copy(
                syncStatus = "PENDING",
                lastErrorCode = transportErrorCode(throwable),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("invoice mutation deferred for transport failure: invoice=${record.invoiceId} code=${transportErrorCode(throwable)}")
        return MutationSyncOutcome.DEFERRED
    }

    private suspend fun deferPaymentTransportFailure(
        record: PaymentSyncEntity,
        throwable: Throwable
    ): MutationSyncOutcome {
        paymentSyncDao.update(
            record.copy(
                syncStatus = "PENDING",
                lastErrorCode = transportErrorCode(throwable),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("payment mutation deferred for transport failure: invoice=${record.invoiceId} code=${transportErrorCode(throwable)}")
        return MutationSyncOutcome.DEFERRED
    }

    private suspend fun deferVehicleEventTransportFailure(
        record: VehicleEventOutboxEntity,
        throwable: Throwable
    ): MutationSyncOutcome {
        // Backoff is computed from the incremented count, so the first failure waits
        // backoffDelayMs(1).
        val nextRetryCount = record.retryCount + 1
        // Unlike the mutation queues, outbox rows become FAILED with a retry count and a next
        // attempt time rather than going straight back to PENDING.
        vehicleEventOutboxDao.update(
            record.copy(
                syncStatus = "FAILED",
                retryCount = nextRetryCount,
                lastErrorCode = transportErrorCode(throwable),
                nextAttemptAt = System.currentTimeMillis() + backoffDelayMs(nextRetryCount),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("vehicle event outbox deferred for transport failure: ${record.eventType} vehicle=${record.vehicleId} code=${transportErrorCode(throwable)}")
        return MutationSyncOutcome.DEFERRED
    }

    private suspend fun deferDeviceHealthTransportFailure(
        record: DeviceHealthOutboxEntity,
        throwable: Throwable
    ): MutationSyncOutcome {
        val nextRetryCount = record.retryCount + 1
        deviceHealthOutboxDao.update(
            record.copy(
                syncStatus = "FAILED",
                retryCount = nextRetryCount,
                lastErrorCode = transportErrorCode(throwable),
                nextAttemptAt = System.currentTimeMillis() + backoffDelayMs(nextRetryCount),
                updatedAt = System.currentTimeMillis()
            )
        )
        syncLog("device health outbox deferred for transport failure: ${record.eventType} vehicle=${record.vehicleId} code=${transportErrorCode(throwable)}")
        return MutationSyncOutcome.DEFERRED
    }

    /**
     * Null covers a failed request, a thrown error and an id missing from the list alike. Each
     * call fetches the full invoice list.
     */
    private suspend fun fetchServerInvoiceVersion(invoiceId: String): Int? = runCatching {
        val response = api.listInvoices()
        if (response.isSuccessful) {
            response.body()?.firstOrNull { invoice -> invoice.id == invoiceId }?.version
        } else {
            null
        }
    }.getOrNull()

    private suspend fun fetchServerRepairOrderVersion(repairOrderId: String): Int? = runCatching {
        val response = api.listRepairOrders()
        if (response.isSuccessful) {
            response.body()?.firstOrNull { order -> order.id == repairOrderId }?.version
        } else {
            null
        }
    }.getOrNull()

    /**
     * If several invoices share the repair order id, the first one listed wins.
     */
    private suspend fun findRemoteInvoiceByRepairOrderId(repairOrderId: String): InvoiceResponse? = runCatching {
        val response = api.listInvoices()
        if (response.isSuccessful) {
            response.body()?.firstOrNull { invoice -> invoice.repairOrderId == repairOrderId }
        } else {
            null
        }
    }.getOrNull()

    private suspend fun findRemoteInvoiceById(invoiceId: String): InvoiceResponse? = runCatching {
        val response = api.listInvoices()
        if (response.isSuccessful) {
            response.body()?.firstOrNull { invoice -> invoice.id == invoiceId }
        } else {
            null
        }
    }.getOrNull()

    private suspend fun pullAndMerge() {
        pullDomainsAndMerge(
            listOf(
                "invoices",
                "payments",
                "customers",
                "vehicles",
                "repairOrders",
                "repairOrderItems",
                "parts",
                "inventoryTransactions",
            )
        )
    }

    private suspend fun pullAndMergeBestEffort(reason: String): Boolean {
        return pullDomainsAndMergeBestEffort(
            listOf(
                "invoices",
                "payments",
                "customers",
                "vehicles",
                "repairOrders",
                "repairOrderItems",
                "parts",
                "inventoryTransactions",
            ),
            reason,
        )
    }

    private suspend fun pullDomainsAndMergeBestEffort(domains: List<String>, reason: String): Boolean {
        return runCatching {
            pullDomainsAndMerge(domains)
            true
        }.getOrElse { error ->
            if (error !is SyncRateLimitedException) throw error
            syncLog("$reason pull skipped after rate limit; queued work will retry in background")
            false
        }
    }

    private suspend fun pullDomainsAndMerge(domains: List<String>) {
        val serverCounts = fetchSyncSummaryCounts()
        domains.forEach { domain ->
            // Each domain keeps its own cursor, since a pass pulls some domains only: a shared one
            // would move past the changes of domains that this pass did not pull.
            val lastSyncAt = syncStateStore.lastSyncTime(domain)
            val domainLastSyncAt = if (lastSyncAt != null && shouldForceFullPull(domain, serverCounts)) {
                null
            } else {
                lastSyncAt
            }
            // Stored once the domain has pulled; if it throws, its cursor stays unchanged and the
            // next run repeats its pull.
            pullDomainAndMerge(domain, domainLastSyncAt)?.let { syncStateStore.setLastSyncTime(domain, it) }
        }
    }

    private suspend fun fetchSyncSummaryCounts(): Map<String, Int>? {
        val now = System.currentTimeMillis()
        val cached = cachedSyncSummaryCounts
        /**
         * The summary counts are reused for 30 seconds, so several domain checks within one sync
         * share a single summary request.
         */
        if (cached != null && (now - cachedSyncSummaryAt) < SYNC_SUMMARY_CACHE_MS) {
            return cached
        }

        return runCatching {
            val response = api.syncSummary()
            if (!response.isSuccessful) {
                syncLog("sync summary unavailable status=${response.code()}")
                return@runCatching null
            }
            // A missing body or missing counts is not cached, so the next call asks the server
            // again.
            val counts = response.body()?.counts ?: return@runCatching null
            cachedSyncSummaryCounts = counts
            cachedSyncSummaryAt = now
            counts
        }.getOrElse { error ->
            syncLog("sync summary unavailable: ${error.javaClass.simpleName}:${error.message}")
            // Any failure yields null. Callers then have no server counts, and only an empty local
            // domain forces a full pull.
            null
        }
    }

    // A full pull is forced when the local domain is empty or misses at least 10 rows or 20% of the server's rows.
    private suspend fun shouldForceFullPull(domain: String, serverCounts: Map<String, Int>?): Boolean {
        val localCount = localDomainCount(domain)
        if (localCount == 0) {
            syncLog("forcing full pull for empty local domain=$domain")
            return true
        }
        // Without a server count for this domain, a partial local copy never forces a full pull.
        val serverCount = serverCounts?.get(domain) ?: return false
        if (serverCount <= 0) return false

        if (localCount >= serverCount) return false

        val missingCount = serverCount - localCount
        val missingRatio = missingCount.toDouble() / serverCount.toDouble()
        // For example, server 40 and local 33 means 7 missing, a ratio of 0.175, so no full pull.
        // Server 1000 and local 990 means 10 missing, which forces a full pull even at 1%.
        val shouldForce = missingCount >= 10 || missingRatio >= 0.2
        if (shouldForce) {
            syncLog(
                "forcing full pull for partial local domain=$domain local_count=$localCount server_count=$serverCount missing_count=$missingCount missing_ratio=$missingRatio"
            )
        }
        return shouldForce
    }

    private suspend fun isLocalDomainEmpty(domain: String): Boolean {
        return localDomainCount(domain) == 0
    }

    private suspend fun localDomainCount(domain: String): Int {
        // An unrecognised domain counts as 0, so shouldForceFullPull always forces a full pull for
        // it.
        return when (domain) {
            "customers" -> customerDao.count()
            "vehicles" -> vehicleDao.count()
            "repairOrders" -> repairOrderDao.count()
            "repairOrderItems" -> repairOrderItemDao.count()
            "invoices" -> invoiceDao.count()
            "payments" -> paymentDao.count()
            "parts" -> partDao.count()
            "inventoryTransactions" -> inventoryTransactionDao.count()
            else -> 0
        }
    }

    // Pages through the domain's changes until the server reports no more, returning the last server time.
    private suspend fun pullDomainAndMerge(domain: String, updatedAfter: String?): String? {
        var cursor: String? = null
        var serverTime: String? = null

        do {
            val started = System.currentTimeMillis()
            val pullResponse = api.pullSync(
                updatedAfter = updatedAfter.orEmpty(),
                domains = domain,
                cursor = cursor,
                limit = 200
            )
            // This is -1 when Content-Length is absent or not a number.
            val payloadBytes = pullResponse.raw().header("Content-Length")?.toLongOrNull() ?: -1L
            if (!pullResponse.isSuccessful) {
                val error = parseApiError(pullResponse)
                // A 429 throws an IOException subtype. Every other failure throws
                // IllegalStateException.
                if (pullResponse.code() == 429) {
                    syncLog("sync pull rate-limited for domain=$domain")
                    throw SyncRateLimitedException()
                }
                throw IllegalStateException(error.message ?: "Unable to refresh $domain (${pullResponse.code()})")
            }

            // A null body ends paging. serverTime then stays at the previous page's value, or null
            // on the first page.
            val sync = pullResponse.body() ?: break
            // Each page is merged before the next request, so pages already merged stay merged if
            // a later page throws.
            mergePullChanges(sync)
            val durationMs = System.currentTimeMillis() - started
            val reportedPayloadBytes = sync.metrics?.sync_payload_bytes ?: payloadBytes
            // The fallback count includes tombstones as well as changed rows.
            val entitiesUpdatedCount = sync.metrics?.entities_updated_count ?: entitiesUpdatedCount(sync)
            syncLog(
                "sync_metrics domain=$domain sync_duration_ms=$durationMs backend_sync_duration_ms=${sync.metrics?.sync_duration_ms ?: -1L} " +
                    "sync_payload_bytes=$reportedPayloadBytes entities_updated_count=$entitiesUpdatedCount has_more=${sync.hasMore}"
            )
            serverTime = sync.serverTime
            // Paging stops when hasMore is true but no cursor is given, which avoids fetching the
            // first page again.
            cursor = sync.nextCursor
        } while (sync.hasMore && cursor != null)

        return serverTime
    }

    private fun entitiesUpdatedCount(sync: PullSyncResponse): Int {
        return sync.changes.customers.size +
            sync.changes.vehicles.size +
            sync.changes.repairOrders.size +
            sync.changes.repairOrderItems.size +
            sync.changes.invoices.size +
            sync.changes.payments.size +
            sync.changes.parts.size +
            sync.changes.inventoryTransactions.size +
            sync.tombstones.size
    }

    // Merges a pull response into the local database in one transaction, keeping
    // locally queued inventory and payment state where it is ahead of the server.
    private suspend fun mergePullChanges(sync: PullSyncResponse) {
        // Any exception rolls back the whole merge, so a pull is applied fully or not at all.
        database.withTransaction {
            // The overlay is read inside the transaction before any server row is written, so it
            // captures queued local inventory state that the part upserts below would otherwise
            // overwrite.
            val pendingInventoryOverlay = buildPendingInventoryOverlay()
            sync.changes.customers.forEach {
                customerDao.upsert(CustomerEntity(it.id, it.name, it.phone, it.email, it.address, it.version, parseServerTimestamp(it.updatedAt)))
                genericSyncDao.resolveActiveByEntity("CUSTOMER", it.id, updatedAt = System.currentTimeMillis())
            }
            sync.changes.vehicles.forEach {
                vehicleDao.upsert(VehicleEntity(it.id, it.customerId, it.make, it.model, it.year, it.vin, it.plateNumber, it.version, parseServerTimestamp(it.updatedAt)))
                genericSyncDao.resolveActiveByEntity("VEHICLE", it.id, updatedAt = System.currentTimeMillis())
            }
            sync.changes.repairOrders.forEach {
                val inspectionChecklist = it.inspectionChecklist
                // Only the first checklist entry per code is used. A missing checklist leaves all
                // notes null.
                val bodyConditionNotes = inspectionChecklist?.firstOrNull { item -> item.code == "CHECK_IN_BODY_CONDITION" }?.note
                val colorNotes = inspectionChecklist?.firstOrNull { item -> item.code == "CHECK_IN_COLOR" }?.note
                val othersNotes = inspectionChecklist?.firstOrNull { item -> item.code == "CHECK_IN_OTHERS" }?.note
                // A non-numeric odometer note becomes null rather than failing. It is used only
                // when the server sends no mileage.
                val checkInOdometer = inspectionChecklist
                    ?.firstOrNull { item -> item.code == "CHECK_IN_ODOMETER" }
                    ?.note
                    ?.toIntOrNull()
                repairOrderDao.upsert(
                    RepairOrderEntity(
                        id = it.id,
                        vehicleId = it.vehicleId,
                        complaint = it.complaint,
                        diagnosisIssuesJson = encodeDiagnosisIssuesJson(it.diagnosisIssues),
                        checkInBodyCondition = bodyConditionNotes,
                        checkInColor = colorNotes,
                        checkInNotes = othersNotes,
                        priority = it.priority ?: "NORMAL",
                        status = it.status,
                        mileage = it.mileage ?: checkInOdometer,
                        assignedTo = it.assignedTo,
                        sourceEstimateId = it.sourceEstimateId,
                        sourceEstimateNumber = it.sourceEstimateNumber,
                        version = it.version,
                        createdAt = parseServerTimestamp(it.createdAt ?: it.updatedAt),
                        updatedAt = parseServerTimestamp(it.updatedAt),
                    ),
                )
                // One timestamp is shared by both resolutions for this repair order.
                val now = System.currentTimeMillis()
                // Status-change queue entries are resolved against the server's status and version
                // for this order.
                repairOrderSyncDao.resolveActiveForRepairOrderStatus(
                    repairOrderId = it.id,
                    toStatus = it.status,
                    serverVersion = it.version,
                    updatedAt = now,
                )
                genericSyncDao.resolveActiveByEntity("REPAIR_ORDER", it.id, updatedAt = now)
            }
            sync.changes.repairOrderItems.forEach {
                // Shadow items are reconciled before the canonical item is upserted, matching on
                // repair order, type, reference and amounts.
                reconcileShadowRepairOrderItems(
                    repairOrderId = it.repairOrderId,
                    canonicalId = it.id,
                    type = it.type,
                    referenceId = it.referenceId,
                    description = it.description,
                    quantity = it.quantity,
                    unitPrice = it.unitPrice,
                    totalPrice = it.totalPrice,
                )
                repairOrderItemDao.upsert(
                    RepairOrderItemEntity(
                        id = it.id,
                        repairOrderId = it.repairOrderId,
                        type = it.type,
                        linkedIssueId = it.linkedIssueId,
                        referenceId = it.referenceId,
                        description = it.description,
                        quantity = it.quantity,
                        unitPrice = it.unitPrice,
                        totalPrice = it.totalPrice,
                        version = it.version,
                        updatedAt = parseServerTimestamp(it.updatedAt),
                    ),
                )
                genericSyncDao.resolveActiveByEntity("REPAIR_ORDER_ITEM", it.id, updatedAt = System.currentTimeMillis())
            }
            sync.changes.parts.forEach {
                val existing = partDao.findById(it.id)
                // Base stock comes from the server's currentStock, then stockSnapshot, then the
                // existing local row, then 0. The overlay is applied on top. For example, with no
                // currentStock, a snapshot of 7 and an overlay delta of -2, the stored value is 5.
                // avgCost follows the same chain but can stay null.
                val effectiveStock = pendingInventoryOverlay.apply(
                    partId = it.id,
                    currentStock = it.currentStock ?: it.stockSnapshot?.currentStock ?: existing?.currentStock ?: 0,
                    avgCost = it.avgCost ?: it.stockSnapshot?.avgCost ?: existing?.avgCost,
                )
                partDao.upsert(
                    PartEntity(
                        id = it.id,
                        name = it.name,
                        sku = it.sku,
                        barcode = it.barcode,
                        unitCost = it.unitCost,
                        unitPrice = it.unitPrice,
                        minimumStock = it.minimumStock,
                        isActive = it.isActive,
                        currentStock = effectiveStock.currentStock,
                        avgCost = effectiveStock.avgCost,
                        updatedAt = parseServerTimestamp(it.updatedAt),
                    ),
                )
                genericSyncDao.resolveActiveByEntity("PART", it.id, updatedAt = System.currentTimeMillis())
            }
            // Transactions are stored as history only. Part stock here comes from the part rows
            // and the overlay, not from these quantities.
            sync.changes.inventoryTransactions.forEach {
                inventoryTransactionDao.upsert(
                    InventoryTransactionEntity(
                        id = it.id,
                        partId = it.partId,
                        referenceType = it.referenceType,
                        referenceId = it.referenceId,
                        quantityChange = it.quantityChange,
                        unitCost = it.unitCost,
                        totalCost = it.totalCost,
                        reason = it.reason,
                        createdAt = parseServerTimestamp(it.createdAt),
                    ),
                )
            }
            sync.changes.invoices.forEach {
                val now = System.currentTimeMillis()
                var resolvedPaidAmount = it.paidAmount
                var resolvedStatus = it.status
                val existingInvoice = invoiceDao.findById(it.id)
                // Amounts that cannot be parsed count as 0.0, so an unparseable server amount
                // never blocks preserving a positive local amount.
                val serverPaidAmount = it.paidAmount.toDoubleOrNull() ?: 0.0
                val localPaidAmount = existingInvoice?.paidAmount?.toDoubleOrNull() ?: 0.0
                val activeQueuedAmount = paymentSyncDao.activeQueuedAmountForInvoice(it.id)
                // Local collection state is kept only when the local paid amount exceeds the
                // server's and either a queued payment is active or the local status is PARTIAL or
                // PAID. For example, server "50", local "80" and 30 queued keeps 80, with the
                // status derived from totalAmount.
                val shouldPreserveLocalCollectionState = localPaidAmount > serverPaidAmount &&
                    (activeQueuedAmount > 0.0 || existingInvoice?.status in setOf("PARTIAL", "PAID"))
                if (shouldPreserveLocalCollectionState) {
                    // Going through Double.toString and stripTrailingZeros keeps the text minimal,
                    // so 80.0 becomes "80" and 12.50 becomes "12.5".
                    resolvedPaidAmount = BigDecimal(localPaidAmount.toString()).stripTrailingZeros().toPlainString()
                    resolvedStatus = deriveInvoiceCollectionStatus(
                        totalAmount = it.totalAmount,
                        paidAmount = resolvedPaidAmount,
                        fallbackStatus = it.status,
                    )
                    syncLog(
                        "preserved local collected invoice state during pull: " +
                            "invoice=${it.id} serverPaid=$serverPaidAmount localPaid=$localPaidAmount queuedPaid=$activeQueuedAmount",
                    )
                }
                it.repairOrderId?.let { ro ->
                    val existingForRo = invoiceDao.findQueuedByRepairOrderId(ro)
                    if (existingForRo != null && existingForRo.id != it.id) {
                        // A queued local invoice for the same repair order is replaced by the server invoice;
                        // its payments are rebound to the server invoice id.
                        val queuedPaidAmount = existingForRo.paidAmount.toDoubleOrNull() ?: 0.0
                        // The queued amount is compared with the server amount, not with any value
                        // kept above, and replaces resolvedPaidAmount when it is larger.
                        if (queuedPaidAmount > serverPaidAmount) {
                            resolvedPaidAmount = BigDecimal(queuedPaidAmount.toString()).stripTrailingZeros().toPlainString()
                            resolvedStatus = deriveInvoiceCollectionStatus(
                                totalAmount = it.totalAmount,
                                paidAmount = resolvedPaidAmount,
                                fallbackStatus = it.status,
                            )
                        }
                        // Payments are rebound before the queued invoice row is deleted, so they
                        // point at the server id that is upserted just below.
                        paymentSyncDao.rebindInvoice(
                            oldInvoiceId = existingForRo.id,
                            newInvoiceId = it.id,
                            updatedAt = now,
                        )
                        invoiceDao.deleteById(existingForRo.id)
                        syncLog(
                            "rebound queued invoice to server invoice: repair=$ro queued=${existingForRo.id} server=${it.id}",
                        )
                    }
                }
                // The invoice is written after any queued duplicate for the same repair order has
                // been removed.
                invoiceDao.upsert(invoiceEntityFromPull(it, resolvedPaidAmount, resolvedStatus))
                invoiceSyncDao.resolveSentForInvoice(
                    invoiceId = it.id,
                    updatedAt = now,
                )
                genericSyncDao.resolveActiveByEntity("INVOICE", it.id, updatedAt = now)
                // Create-and-finalize entries are keyed by the repair order id rather than an
                // invoice id, so they are resolved by that key as well.
                it.repairOrderId?.let { ro ->
                    genericSyncDao.resolveActiveByKey(
                        entityType = "INVOICE",
                        entityId = ro,
                        operation = "CREATE_AND_FINALIZE",
                        updatedAt = now,
                    )
                }
            }
            // Payments are upserted after invoices, so their invoiceId can refer to an invoice
            // written in this merge.
            sync.changes.payments.forEach {
                paymentDao.upsert(
                PaymentEntity(
                    id = it.id,
                    invoiceId = it.invoiceId,
                    clientMutationId = it.clientMutationId,
                    createdAt = parseServerTimestamp(it.createdAt),
                ),
                )
            }

            // Tombstones run after all upserts, so a row both changed and tombstoned in one
            // response ends up deleted. Entity types not listed are ignored.
            sync.tombstones.forEach {
                when (it.entityType) {
                    "customer" -> {
                        customerDao.deleteById(it.entityId)
                        genericSyncDao.resolveActiveByEntity("CUSTOMER", it.entityId, updatedAt = System.currentTimeMillis())
                    }
                    "vehicle" -> {
                        vehicleDao.deleteById(it.entityId)
                        genericSyncDao.resolveActiveByEntity("VEHICLE", it.entityId, updatedAt = System.currentTimeMillis())
                    }
                    "repair_order" -> {
                        repairOrderDao.deleteById(it.entityId)
                        repairOrderSyncDao.resolveActiveForRepairOrder(
                            it.entityId,
                            null,
                            System.currentTimeMillis(),
                        )
                        genericSyncDao.resolveActiveByEntity("REPAIR_ORDER", it.entityId, updatedAt = System.currentTimeMillis())
                    }
                    "repair_order_item" -> {
                        repairOrderItemDao.deleteById(it.entityId)
                        genericSyncDao.resolveActiveByEntity("REPAIR_ORDER_ITEM", it.entityId, updatedAt = System.currentTimeMillis())
                    }
                    "invoice" -> {
                        invoiceDao.deleteById(it.entityId)
                        val now = System.currentTimeMillis()
                        invoiceSyncDao.resolveActiveForInvoice(
                            invoiceId = it.entityId,
                            updatedAt = now,
                        )
                        // Deleting an invoice also resolves its queued payment entries, which
                        // otherwise would stay active against a missing invoice.
                        paymentSyncDao.resolveActiveForInvoice(
                            invoiceId = it.entityId,
                            updatedAt = now,
                        )
                        genericSyncDao.resolveActiveByEntity("INVOICE", it.entityId, updatedAt = now)
                    }
                    "part" -> {
                        partDao.deleteById(it.entityId)
                        genericSyncDao.resolveActiveByEntity("PART", it.entityId, updatedAt = System.currentTimeMillis())
                    }
                }
            }

            // Queued local part creates are written last, after server parts and tombstones, so
            // they stay visible until the server returns them.
            pendingInventoryOverlay.pendingPartCreates.forEach { create ->
                reflectLocalPartQueuedCreate(
                    localId = create.localId,
                    name = create.name,
                    sku = create.sku,
                    barcode = create.barcode,
                    unitCost = create.unitCost,
                    unitPrice = create.unitPrice,
                    minimumStock = create.minimumStock,
                    initialStock = create.initialStock,
                )
            }
        }
    }

    /**
     * An unparsable timestamp falls back to the current wall-clock time instead of throwing, so a
     * malformed server value looks like it was just written.
     */
    private fun parseServerTimestamp(value: String): Long {
        return runCatching { Instant.parse(value).toEpochMilli() }
            .getOrElse { System.currentTimeMillis() }
    }

    /**
     * Collects unsynced inventory work from PENDING, IN_FLIGHT and FAILED rows and sorts it by
     * createdAt. Each part's op list then replays in creation order, so a SetStock after an
     * AddQuantity replaces the earlier total.
     */
    private suspend fun buildPendingInventoryOverlay(): PendingInventoryOverlay {
        val pendingEntities = buildList {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
            addAll(genericSyncDao.listByStatus("FAILED"))
        }.sortedBy { it.createdAt }

        val partOps = linkedMapOf<String, MutableList<PendingInventoryOp>>()
        val partCreates = mutableListOf<PendingPartCreate>()
        for (entity in pendingEntities) {
            when (entity.entityType) {
                "INVENTORY_TXN" -> {
                    // Rows whose payload fails to parse, or that have no partId, are skipped
                    // without error.
                    val payload = runCatching { inventoryPayloadAdapter.fromJson(entity.payload) }.getOrNull() ?: continue
                    val partId = payload.partId ?: continue
                    // The entry is created before the operation is checked, so an unknown
                    // operation or a null quantity or target still leaves an empty op list for the
                    // part.
                    val ops = partOps.getOrPut(partId) { mutableListOf() }
                    when (entity.operation) {
                        "PURCHASE", "RETURN" -> payload.quantity
                            ?.let { ops += PendingInventoryOp.AddQuantity(it, payload.unitCost) }
                        "ADJUST" -> payload.targetStock
                            ?.let { ops += PendingInventoryOp.SetStock(it) }
                    }
                }
                "PART" -> {
                    // Only creates are tracked; missing numbers default to 0 and a missing name to
                    // an empty string.
                    if (entity.operation != "CREATE") continue
                    val payload = runCatching { partPayloadAdapter.fromJson(entity.payload) }.getOrNull() ?: continue
                    partCreates += PendingPartCreate(
                        localId = entity.entityId,
                        name = payload.name.orEmpty(),
                        sku = payload.sku,
                        barcode = payload.barcode,
                        unitCost = payload.unitCost ?: 0.0,
                        unitPrice = payload.unitPrice ?: 0.0,
                        minimumStock = payload.minimumStock ?: 0,
                        initialStock = payload.initialStock ?: 0
                    )
                }
            }
        }
        return PendingInventoryOverlay(
            stockOps = partOps,
            pendingPartCreates = partCreates
        )
    }

    /**
     * Only PENDING rows feed this overlay. Rows are replayed oldest first, so the latest operation
     * per id wins.
     */
    private suspend fun buildPendingDirectoryOverlay(): PendingDirectoryOverlay {
        val pendingEntities = genericSyncDao.listByStatus("PENDING")
            .sortedBy { it.createdAt }
        val customerById = customerDao.list().associateBy { it.id }
        val vehicleById = vehicleDao.list().associateBy { it.id }

        val customerUpserts = linkedMapOf<String, CustomerEntity>()
        val customerDeletes = linkedSetOf<String>()
        val vehicleUpserts = linkedMapOf<String, VehicleEntity>()
        val vehicleDeletes = linkedSetOf<String>()

        for (entity in pendingEntities) {
            when (entity.entityType) {
                "CUSTOMER" -> {
                    when (entity.operation) {
                        "CREATE", "UPDATE" -> {
                            // The stored local row takes precedence. The payload is parsed only
                            // when no row exists, and its expectedVersion defaults to 1.
                            val payload = customerById[entity.entityId] ?: run {
                                val parsed = runCatching { customerPayloadAdapter.fromJson(entity.payload) }.getOrNull() ?: return@run null
                                CustomerEntity(
                                    id = parsed.id ?: entity.entityId,
                                    name = parsed.name.orEmpty(),
                                    phone = parsed.phone,
                                    email = parsed.email,
                                    address = parsed.address,
                                    version = parsed.expectedVersion ?: 1,
                                    updatedAt = System.currentTimeMillis()
                                )
                            } ?: continue
                            // A create or update after a delete of the same id cancels that
                            // delete, and a delete cancels an earlier upsert. An id is never in
                            // both the upsert map and the delete set.
                            customerDeletes.remove(entity.entityId)
                            customerUpserts[entity.entityId] = payload
                        }
                        "DELETE" -> {
                            customerUpserts.remove(entity.entityId)
                            customerDeletes += entity.entityId
                        }
                    }
                }
                "VEHICLE" -> {
                    when (entity.operation) {
                        "CREATE", "UPDATE" -> {
                            val payload = vehicleById[entity.entityId] ?: run {
                                val parsed = runCatching { vehiclePayloadAdapter.fromJson(entity.payload) }.getOrNull() ?: return@run null
                                VehicleEntity(
                                    id = parsed.id ?: entity.entityId,
                                    customerId = parsed.customerId,
                                    make = parsed.make.orEmpty(),
                                    model = parsed.model.orEmpty(),
                                    year = parsed.year,
                                    vin = parsed.vin,
                                    plateNumber = parsed.plateNumber,
                                    version = parsed.expectedVersion ?: 1,
                                    updatedAt = System.currentTimeMillis()
                                )
                            } ?: continue
                            vehicleDeletes.remove(entity.entityId)
                            vehicleUpserts[entity.entityId] = payload
                        }
                        "DELETE" -> {
                            vehicleUpserts.remove(entity.entityId)
                            vehicleDeletes += entity.entityId
                        }
                    }
                }
                "VEHICLE_PROFILE" -> {
                    if (entity.operation != "ENRICH") continue
                    val payload = runCatching { vehicleProfilePayloadAdapter.fromJson(entity.payload) }.getOrNull() ?: continue
                    // A pending enrichment keeps the vehicle and its owner in the overlay.
                    vehicleById[entity.entityId]?.let { existing ->
                        vehicleDeletes.remove(entity.entityId)
                        vehicleUpserts[entity.entityId] = existing
                    }
                    // The owner comes from the local vehicle row when present, otherwise from the
                    // enrichment payload. It is kept only if that customer exists locally.
                    val customerId = vehicleById[entity.entityId]?.customerId ?: payload.customerId
                    if (customerId != null) {
                        customerById[customerId]?.let { existing ->
                            customerDeletes.remove(customerId)
                            customerUpserts[customerId] = existing
                        }
                    }
                }
            }
        }

        return PendingDirectoryOverlay(
            customerUpserts = customerUpserts.values.toList(),
            customerDeletes = customerDeletes,
            vehicleUpserts = vehicleUpserts.values.toList(),
            vehicleDeletes = vehicleDeletes
        )
    }

    /**
     * The retry limit is checked first, so a conflict with retryCount 3 or more becomes DEAD, not
     * CONFLICT.
     */
    private fun nextFailureStatus(retryCount: Int, conflict: Boolean = false): String {
        return when {
            retryCount >= MAX_SYNC_RETRIES -> "DEAD"
            conflict -> "CONFLICT"
            else -> "FAILED"
        }
    }

    /**
     * Declared Nothing, so it can stand in expression positions such as an elvis branch.
     */
    private fun rethrow(thrown: Throwable): Nothing = throw thrown


    private data class AuthoritativeInvoiceSnapshot(
        val version: Int,
        val paidAmount: Double,
        val totalAmount: Double
    )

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
}

/**
 * These strings are compared against stored status values and must match them exactly.
 */
private const val SYNC_STATUS_PENDING = "PENDING"
private const val SYNC_STATUS_IN_FLIGHT = "IN_FLIGHT"
private const val SYNC_STATUS_FAILED = "FAILED"
private const val SYNC_STATUS_DEAD = "DEAD"
private const val SYNC_STATUS_CONFLICT = "CONFLICT"

private val PAYMENT_RECOVERY_ACTIONS = setOf(
    "REFRESHED_VERSION",
    "RETRY_FINALIZE_INVOICE",
    "FINANCIAL_LOCKED"
)


/**
 * These status strings are stored in the outbox rows, so changing a value affects rows that were
 * already persisted.
 */
private const val OUTBOX_PENDING = "PENDING"

private const val OUTBOX_IN_FLIGHT = "IN_FLIGHT"

private const val OUTBOX_SYNCED = "SYNCED"

private const val OUTBOX_FAILED = "FAILED"

private const val OUTBOX_DEAD = "DEAD"

private const val ANDROID_SOURCE = "ANDROID"
