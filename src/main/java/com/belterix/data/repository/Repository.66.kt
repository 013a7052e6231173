package com.belterix.data.repository

import com.belterix.data.local.CustomerDao
import com.belterix.data.local.InventoryTransactionDao
import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.PartDao
import com.belterix.data.local.PaymentDao
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderItemDao
import com.belterix.data.local.VehicleDao
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.PullSyncResponse
import java.io.IOException

class Repository(
    private val api: BelteRixApi,
    private val customerDao: CustomerDao,
    private val vehicleDao: VehicleDao,
    private val repairOrderDao: RepairOrderDao,
    private val repairOrderItemDao: RepairOrderItemDao,
    private val invoiceDao: InvoiceDao,
    private val paymentDao: PaymentDao,
    private val partDao: PartDao,
    private val inventoryTransactionDao: InventoryTransactionDao
) {
    companion object

    private var cachedSyncSummaryCounts: Map<String, Int>? = null
    private var cachedSyncSummaryAt: Long = 0L

    private class SyncRateLimitedException : IOException("Server is rate limiting sync; retry later.")

    private suspend fun fetchSyncSummaryCounts(): Map<String, Int>? {
        val now = System.currentTimeMillis()
        val cached = cachedSyncSummaryCounts
        /**
         * The summary counts are reused for 30 seconds, so several domain checks within one sync
         * share a single summary request.
         */
        if (cached != null && (now - cachedSyncSummaryAt) < 30_000L) {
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
                updatedAfter = updatedAfter,
                domain = domain,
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
}
