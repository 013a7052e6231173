package com.belterix.data.repository

import com.belterix.data.local.InventoryTransactionDao
import com.belterix.data.local.InventoryTransactionEntity
import com.belterix.data.local.PartDao
import com.belterix.data.local.PartEntity
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderEntity
import java.math.BigDecimal
import java.util.UUID

class Repository(
    private val repairOrderDao: RepairOrderDao,
    private val partDao: PartDao,
    private val inventoryTransactionDao: InventoryTransactionDao,
) {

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
                partName = name,
                sku = sku,
                barcode = barcode,
                unitCost = BigDecimal(unitCost.toString()).stripTrailingZeros().toPlainString(),
                unitPrice = BigDecimal(unitPrice.toString()).stripTrailingZeros().toPlainString(),
                minLevel = minimumStock,
                availableLocal = true,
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
                txType = "INITIAL_STOCK",
                referenceId = localId,
                quantityDelta = initialStock,
                unitCost = BigDecimal(unitCost.toString()).stripTrailingZeros().toPlainString(),
                totalCost = BigDecimal((unitCost * initialStock).toString()).stripTrailingZeros().toPlainString(),
                note = "Initial stock (queued)",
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
                txType = "PURCHASE",
                referenceId = null,
                quantityDelta = quantity,
                unitCost = BigDecimal(unitCost.toString()).stripTrailingZeros().toPlainString(),
                totalCost = BigDecimal((unitCost * quantity).toString()).stripTrailingZeros().toPlainString(),
                note = reason ?: "Android UI purchase",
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
                txType = "RETURN",
                referenceId = null,
                quantityDelta = quantity,
                unitCost = BigDecimal(movementCost.toString()).stripTrailingZeros().toPlainString(),
                totalCost = BigDecimal((movementCost * quantity).toString()).stripTrailingZeros().toPlainString(),
                note = reason ?: "Android UI return",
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
                txType = "ADJUST",
                referenceId = null,
                quantityDelta = delta,
                unitCost = part.avgCost ?: "0",
                totalCost = BigDecimal((unitCost * delta).toString()).stripTrailingZeros().toPlainString(),
                note = reason,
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

}
