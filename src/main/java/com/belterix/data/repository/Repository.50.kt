package com.belterix.data.repository

import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.InvoiceSyncEntity
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.FinalizeInvoiceRequest
import com.belterix.data.remote.VoidInvoiceRequest
import com.belterix.data.remote.WaiveInvoiceRequest

class Repository(
    private val api: BelteRixApi,
    private val invoiceSyncDao: InvoiceSyncDao,
    ) {
    /**
     * Pushes one queued invoice mutation to the server and records the result on its sync row. The
     * returned outcome is SYNCED, DEFERRED, CONFLICT or FAILED.
     */
    private suspend fun syncInvoiceMutation(record: InvoiceSyncEntity): MutationSyncOutcome {
        // Without a mutation id, the row is failed before it is marked in flight or sent.
        val clientMutationId = record.clientMutationId ?: return markInvoiceFailed(record, "MISSING_CLIENT_MUTATION_ID")
        // The row is saved as IN_FLIGHT before any network call, so an interrupted attempt leaves
        // a visible in-flight row. Later updates all copy from inFlight.
        val inFlight = record.copy(status = "IN_FLIGHT", lastAttemptAt = System.currentTimeMillis())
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
                val deadLetter = nextFailureStatus(retryCount)
                invoiceSyncDao.update(
                    inFlight.copy(
                        status = deadLetter,
                        retryCount = retryCount,
                        errorCode = transientCode,
                        lastAttemptAt = System.currentTimeMillis()
                    )
                )
                if (deadLetter == "DEAD") {
                    enqueueDeadMutationHealth(clientMutationId, "INVOICE", record.invoiceId, record.operation, retryCount, transientCode)
                }
                syncLog("invoice mutation deferred after transient server failure: ${record.operation} invoice=${record.invoiceId} code=$transientCode")
                return if (deadLetter == "DEAD") MutationSyncOutcome.FAILED else MutationSyncOutcome.DEFERRED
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
                            status = "PENDING",
                            retryCount = 0,
                            serverVersion = serverVersion,
                            errorCode = "REFRESHED_VERSION",
                            lastAttemptAt = System.currentTimeMillis()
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
                val deadLetter = nextFailureStatus(retryCount)
                invoiceSyncDao.update(
                    inFlight.copy(
                        status = deadLetter,
                        retryCount = retryCount,
                        errorCode = errorCode,
                        lastAttemptAt = System.currentTimeMillis()
                    )
                )
                if (deadLetter == "DEAD") {
                    enqueueDeadMutationHealth(clientMutationId, "INVOICE", record.invoiceId, record.operation, retryCount, errorCode)
                }
                return MutationSyncOutcome.FAILED
            }
            // This is reached for conflicts on WAIVE or VOID, or a FINALIZE whose server version
            // could not be found. The retry count still increments toward DEAD.
            val serverVersion = fetchServerInvoiceVersion(record.invoiceId) ?: parsedError.currentVersion
            val retryCount = record.retryCount + 1
            val deadLetter = nextFailureStatus(retryCount, conflict = true)
            invoiceSyncDao.update(
                inFlight.copy(
                    status = deadLetter,
                    retryCount = retryCount,
                    serverVersion = serverVersion,
                    errorCode = errorCode,
                    lastAttemptAt = System.currentTimeMillis()
                )
            )
            if (deadLetter == "DEAD") {
                enqueueDeadMutationHealth(clientMutationId, "INVOICE", record.invoiceId, record.operation, retryCount, errorCode)
            }
            return MutationSyncOutcome.CONFLICT
        }

        // If the success body has no version, the version the client expected is recorded as the
        // server version.
        val responseVersion = response.body()?.version ?: record.expectedVersion
        invoiceSyncDao.update(
            inFlight.copy(
                status = "SYNCED",
                serverVersion = responseVersion,
                errorCode = null,
                lastAttemptAt = System.currentTimeMillis()
            )
        )
        syncLog("invoice mutation success: ${record.operation} invoice=${record.invoiceId}")
        return MutationSyncOutcome.SYNCED
    }

}
