package com.belterix.data.repository

import com.belterix.data.local.CustomerDao
import com.belterix.data.local.PartDao
import com.belterix.data.local.PartEntity
import com.belterix.data.local.VehicleDao
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.PresetSuggestionsResponse

class Repository(
    private val api: BelteRixApi,
    private val customerDao: CustomerDao,
    private val vehicleDao: VehicleDao,
    private val partDao: PartDao,
) {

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
}
