package com.belterix.data.repository

import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.InvoiceResponse
import com.belterix.sync.SyncStateStore
import java.io.IOException

class Repository(
    private val api: BelteRixApi,
    private val syncStateStore: SyncStateStore,
) {
    companion object

    private class SyncRateLimitedException : IOException("Server is rate limiting sync; retry later.")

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
        // Read once so every domain in this pass starts from the same cursor.
        val lastSyncAt = syncStateStore.lastSyncTime
        val serverCounts = fetchSyncSummaryCounts()
        // The greatest cursor returned by any domain becomes the next sync time.
        var newestSequence: String? = null
        domains.forEach { domain ->
            val domainLastSyncAt = if (lastSyncAt != null && shouldForceFullPull(domain, serverCounts)) {
                null
            } else {
                lastSyncAt
            }
            val sequence = pullDomainAndMerge(domain, domainLastSyncAt)
            // Sequences compare as strings, so "newest" means last in lexicographic order.
            if (sequence != null && (newestSequence == null || sequence > newestSequence!!)) {
                newestSequence = sequence
            }
        }
        // Stored only after every domain has pulled; if any domain throws, the cursor stays
        // unchanged and the next run repeats the whole pull.
        newestSequence?.let { syncStateStore.lastSyncTime = it }
    }
}
