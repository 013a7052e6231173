package com.belterix.data.repository

import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.PaymentSyncEntity
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.FinalizeInvoiceRequest
import com.belterix.data.remote.InvoiceResponse
import retrofit2.Response

class Repository(
    private val api: BelteRixApi,
    private val invoiceDao: InvoiceDao,
) {
    companion object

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
                    response = response.body()!!,
                    localOverrideAmount = snapshot.totalAmount.toString(),
                    localPaidAmount = snapshot.paidAmount.toString(),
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
                    response = refreshResponse.body()!!,
                    localOverrideAmount = snapshot.totalAmount.toString(),
                    localPaidAmount = snapshot.paidAmount.toString(),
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
                invoiceId = invoiceId,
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

}
