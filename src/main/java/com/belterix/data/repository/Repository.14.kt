package com.belterix.data.repository

import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderEntity
import com.belterix.data.local.RepairOrderItemDao
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.VehicleEntity
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CreateCustomerRequest
import com.belterix.data.remote.CreateRepairOrderRequest
import com.belterix.data.remote.CreateVehicleRequest
import com.belterix.data.remote.RepairOrderTransitionOption
import java.math.BigDecimal

class Repository(
    private val api: BelteRixApi,
    private val repairOrderDao: RepairOrderDao,
    private val repairOrderItemDao: RepairOrderItemDao,
    private val invoiceDao: InvoiceDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
) {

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

}
