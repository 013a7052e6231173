package com.belterix.data.repository

import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderEntity
import com.belterix.data.local.RepairOrderItemDao
import com.belterix.data.local.RepairOrderItemEntity
import com.squareup.moshi.JsonAdapter

class Repository(
    private val repairOrderDao: RepairOrderDao,
    private val repairOrderItemDao: RepairOrderItemDao,
    private val repairOrderPayloadAdapter: JsonAdapter<GenericRepairOrderPayload>,
) {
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

}
