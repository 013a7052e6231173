package com.belterix.data.repository

import androidx.room.withTransaction
import com.belterix.data.local.AppDatabase
import com.belterix.data.local.CustomerDao
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.InventoryTransactionDao
import com.belterix.data.local.InventoryTransactionEntity
import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.PartDao
import com.belterix.data.local.PartEntity
import com.belterix.data.local.PaymentDao
import com.belterix.data.local.PaymentEntity
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderEntity
import com.belterix.data.local.RepairOrderItemDao
import com.belterix.data.local.RepairOrderItemEntity
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.VehicleDao
import com.belterix.data.local.VehicleEntity
import com.belterix.data.remote.PullSyncResponse
import java.math.BigDecimal

class Repository(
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
) {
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
                genericSyncDao.resolveActiveByEntity("CUSTOMER", it.id, resolvedAt = System.currentTimeMillis())
            }
            sync.changes.vehicles.forEach {
                vehicleDao.upsert(VehicleEntity(it.id, it.customerId, it.make, it.model, it.year, it.vin, it.plateNumber, it.version, parseServerTimestamp(it.updatedAt)))
                genericSyncDao.resolveActiveByEntity("VEHICLE", it.id, resolvedAt = System.currentTimeMillis())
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
                        checkInBodyConditionNotes = bodyConditionNotes,
                        checkInColorNotes = colorNotes,
                        checkInOthersNotes = othersNotes,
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
                    status = it.status,
                    version = it.version,
                    resolvedAt = now,
                )
                genericSyncDao.resolveActiveByEntity("REPAIR_ORDER", it.id, resolvedAt = now)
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
                genericSyncDao.resolveActiveByEntity("REPAIR_ORDER_ITEM", it.id, resolvedAt = System.currentTimeMillis())
            }
            sync.changes.parts.forEach {
                val existing = partDao.findById(it.id)
                // Base stock comes from the server's currentStock, then stockSnapshot, then the
                // existing local row, then 0. The overlay is applied on top. For example, with no
                // currentStock, a snapshot of 7 and an overlay delta of -2, the stored value is 5.
                // avgCost follows the same chain but can stay null.
                val effectiveStock = pendingInventoryOverlay.apply(
                    partId = it.id,
                    currentStock = it.currentStock?.toInt() ?: it.stockSnapshot?.currentStock ?: existing?.currentStock ?: 0,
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
                genericSyncDao.resolveActiveByEntity("PART", it.id, resolvedAt = System.currentTimeMillis())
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
                            previousInvoiceId = existingForRo.id,
                            canonicalInvoiceId = it.id,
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
                invoiceSyncDao.resolveActiveForInvoice(
                    invoiceId = it.id,
                    resolvedAt = now,
                )
                genericSyncDao.resolveActiveByEntity("INVOICE", it.id, resolvedAt = now)
                // Create-and-finalize entries are keyed by the repair order id rather than an
                // invoice id, so they are resolved by that key as well.
                it.repairOrderId?.let { ro ->
                    genericSyncDao.resolveActiveByKey(
                        entityType = "INVOICE",
                        entityLocalId = ro,
                        action = "CREATE_AND_FINALIZE",
                        resolvedAt = now,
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
                        genericSyncDao.resolveActiveByEntity("CUSTOMER", it.entityId, resolvedAt = System.currentTimeMillis())
                    }
                    "vehicle" -> {
                        vehicleDao.deleteById(it.entityId)
                        genericSyncDao.resolveActiveByEntity("VEHICLE", it.entityId, resolvedAt = System.currentTimeMillis())
                    }
                    "repair_order" -> {
                        repairOrderDao.deleteById(it.entityId)
                        repairOrderSyncDao.resolveActiveForRepairOrder(
                            it.entityId,
                            null,
                            System.currentTimeMillis(),
                        )
                        genericSyncDao.resolveActiveByEntity("REPAIR_ORDER", it.entityId, resolvedAt = System.currentTimeMillis())
                    }
                    "repair_order_item" -> {
                        repairOrderItemDao.deleteById(it.entityId)
                        genericSyncDao.resolveActiveByEntity("REPAIR_ORDER_ITEM", it.entityId, resolvedAt = System.currentTimeMillis())
                    }
                    "invoice" -> {
                        invoiceDao.deleteById(it.entityId)
                        val now = System.currentTimeMillis()
                        invoiceSyncDao.resolveActiveForInvoice(
                            invoiceId = it.entityId,
                            resolvedAt = now,
                        )
                        // Deleting an invoice also resolves its queued payment entries, which
                        // otherwise would stay active against a missing invoice.
                        paymentSyncDao.resolveActiveForInvoice(
                            invoiceId = it.entityId,
                            resolvedAt = now,
                        )
                        genericSyncDao.resolveActiveByEntity("INVOICE", it.entityId, resolvedAt = now)
                    }
                    "part" -> {
                        partDao.deleteById(it.entityId)
                        genericSyncDao.resolveActiveByEntity("PART", it.entityId, resolvedAt = System.currentTimeMillis())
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

}
