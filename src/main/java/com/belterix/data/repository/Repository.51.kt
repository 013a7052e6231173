package com.belterix.data.repository

import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.PaymentSyncEntity
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CreatePaymentRequest

class Repository(
    private val api: BelteRixApi,
    private val paymentSyncDao: PaymentSyncDao
) {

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
                    status = "SYNCED",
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
                    status = "PENDING",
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
            status = "IN_FLIGHT",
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
                    invoiceVersion = preparedRecord.expectedVersion,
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
                    status = "SYNCED",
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
                    status = "PENDING",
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
                    status = "SYNCED",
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
            val decayRetry = transientCode == "RATE_LIMITED"
            val nextRetry = if (decayRetry) effectiveRecord.retryCount else effectiveRecord.retryCount + 1
            val nextStatus = if (decayRetry) {
                "PENDING"
            } else {
                // nextFailureStatus maps the new retry count to a status. DEAD also queues a
                // health entry and reports FAILED instead of DEFERRED.
                nextFailureStatus(nextRetry)
            }
            paymentSyncDao.update(
                inFlightRecord.copy(
                    status = nextStatus,
                    retryCount = nextRetry,
                    lastErrorCode = transientCode,
                    updatedAt = System.currentTimeMillis()
                )
            )
            if (nextStatus == "DEAD") {
                enqueueDeadMutationHealth(
                    id = clientMutationId,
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
                    status = "PENDING",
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
                        status = "PENDING",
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
                    status = nextStatus,
                    retryCount = nextRetry,
                    lastErrorCode = errorCode,
                    updatedAt = System.currentTimeMillis()
                )
            )
            if (nextStatus == "DEAD") {
                enqueueDeadMutationHealth(
                    id = clientMutationId,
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
                status = nextStatus,
                retryCount = nextRetry,
                serverVersion = serverVersion,
                lastErrorCode = errorCode,
                updatedAt = System.currentTimeMillis()
            )
        )
        if (nextStatus == "DEAD") {
            enqueueDeadMutationHealth(
                id = clientMutationId,
                entityType = "PAYMENT",
                entityId = effectiveRecord.invoiceId,
                operation = "CREATE",
                retryCount = nextRetry,
                errorCode = errorCode
            )
        }
        return MutationSyncOutcome.CONFLICT
    }

}
