package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.PaymentSyncEntity
import com.belterix.data.local.RepairOrderItemDao
import com.belterix.data.local.RepairOrderItemEntity
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.RepairOrderSyncEntity
import java.math.BigDecimal

// This file holds one section of the Repository class. It covers reconciling shadow repair order
// items, checking payloads against stored items, marking sync mutations as failed, and deciding
// whether a failed generic sync may be retried and how to describe it.
// Members used here but declared in other parts of the class:
//   private fun syncLog(message: String)
//   private fun repairStatusClientMutationId(record: RepairOrderSyncEntity): String
//   private suspend fun enqueueDeadMutationHealth(id: String, entityType: String, entityId: String, operation: String, retryCount: Int, errorCode: String)
//   private fun nextFailureStatus(retryCount: Int, conflict: Boolean = false): String
class Repository(
    private val repairOrderItemDao: RepairOrderItemDao,
    private val paymentSyncDao: PaymentSyncDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val genericSyncDao: GenericSyncDao,
    private val retryableGenericFailureCodes: Set<String>
) {

    // Deletes the other items of the repair order that exactly duplicate the canonical item.
    private suspend fun reconcileShadowRepairOrderItems(
        repairOrderId: String,
        canonicalId: String,
        type: String,
        referenceId: String?,
        description: String,
        quantity: String,
        unitPrice: String,
        totalPrice: String
    ) {
        // A null reference id counts as equal to an empty one, and type and description match
        // case-insensitively. The numeric fields are compared as trimmed text, so "2.0" and "2"
        // are not treated as duplicates.
        val duplicates = repairOrderItemDao.listByRepairOrder(repairOrderId)
            .filter { local ->
                local.id != canonicalId &&
                        local.type.equals(type, ignoreCase = true) &&
                        (local.referenceId ?: "") == (referenceId ?: "") &&
                        local.description.trim().equals(description.trim(), ignoreCase = true) &&
                        local.quantity.trim() == quantity.trim() &&
                        local.unitPrice.trim() == unitPrice.trim() &&
                        local.totalPrice.trim() == totalPrice.trim()
            }
        // The canonical item is excluded by id above, so it is never deleted here.
        duplicates.forEach { duplicate ->
            repairOrderItemDao.deleteById(duplicate.id)
        }
    }

    /**
     * Any missing type, description, quantity or unit price means no match. Numbers are normalised
     * to plain text without trailing zeros, so 2.50 becomes "2.5" and 100 stays "100" rather than
     * "1E+2".
     */
    private fun repairOrderItemMatchesPayload(
        item: RepairOrderItemEntity,
        payload: GenericRepairOrderItemPayload
    ): Boolean {
        val type = payload.type ?: return false
        val description = payload.description ?: return false
        val quantity = payload.quantity ?: return false
        val quantityText = BigDecimal(quantity.toString()).stripTrailingZeros().toPlainString()
        val unitPrice = payload.unitPrice ?: return false
        val unitPriceText = BigDecimal(unitPrice.toString()).stripTrailingZeros().toPlainString()
        // The total is derived from quantity times unit price rather than taken from the payload:
        // quantity 2 and unit price 12.5 give 25.0, compared as "25".
        val totalPrice = quantity * unitPrice
        val totalPriceText = BigDecimal(totalPrice.toString()).stripTrailingZeros().toPlainString()
        return item.type.equals(type, ignoreCase = true) &&
                (item.referenceId ?: "") == (payload.referenceId ?: "") &&
                item.description.trim().equals(description.trim(), ignoreCase = true) &&
                item.quantity.trim() == quantityText &&
                item.unitPrice.trim() == unitPriceText &&
                item.totalPrice.trim() == totalPriceText
    }

    // ── Queue / Mutation failure marking ─────────────────────
    private suspend fun markPaymentFailed(mutation: PaymentSyncEntity, code: String): MutationSyncOutcome {
        // The counter is bumped before the status is chosen, so the status reflects this failed
        // attempt.
        val retryCount = mutation.retryCount + 1
        val status = nextFailureStatus(retryCount)
        paymentSyncDao.update(
            mutation.copy(
                status = status,
                retryCount = retryCount,
                lastErrorCode = code,
                updatedAt = System.currentTimeMillis()
            )
        )
        // A health entry is queued only on the attempt that turns the mutation DEAD.
        if (status == "DEAD") {
            // Without a client mutation id the local id identifies the payment; payments are
            // always reported as CREATE.
            enqueueDeadMutationHealth(
                id = mutation.clientMutationId ?: mutation.localId,
                entityType = "PAYMENT",
                entityId = mutation.invoiceId,
                operation = "CREATE",
                retryCount = retryCount,
                errorCode = code
            )
        }
        syncLog("payment mutation marked failed: invoice=${mutation.invoiceId} code=$code retry=$retryCount")
        return MutationSyncOutcome.FAILED
    }

    private suspend fun markRepairOrderFailed(
        mutation: RepairOrderSyncEntity,
        code: String
    ): MutationSyncOutcome {
        val retryCount = mutation.retryCount + 1
        val status = nextFailureStatus(retryCount)
        repairOrderSyncDao.update(
            mutation.copy(
                status = status,
                retryCount = retryCount,
                lastErrorCode = code,
                updatedAt = System.currentTimeMillis()
            )
        )
        if (status == "DEAD") {
            // The id comes from repairStatusClientMutationId so it matches the id used for this
            // record elsewhere.
            enqueueDeadMutationHealth(
                id = repairStatusClientMutationId(mutation),
                entityType = "REPAIR_ORDER",
                entityId = mutation.repairOrderId,
                operation = mutation.operation,
                retryCount = retryCount,
                errorCode = code
            )
        }
        syncLog("repair mutation marked failed: repair=${mutation.repairOrderId} code=$code retry=$retryCount")
        return MutationSyncOutcome.FAILED
    }

    private suspend fun markGenericFailed(
        mutation: GenericSyncEntity,
        code: String
    ): MutationSyncOutcome {
        val retryCount = mutation.retryCount + 1
        val status = nextFailureStatus(retryCount)
        genericSyncDao.update(
            mutation.copy(
                status = status,
                retryCount = retryCount,
                lastErrorCode = code,
                updatedAt = System.currentTimeMillis()
            )
        )
        if (status == "DEAD") {
            enqueueDeadMutationHealth(
                id = mutation.id,
                entityType = mutation.entityType,
                entityId = mutation.entityId,
                operation = mutation.operation,
                retryCount = retryCount,
                errorCode = code
            )
        }
        syncLog("generic mutation marked failed: ${mutation.entityType}.${mutation.operation} entity=${mutation.entityId} code=$code retry=$retryCount")
        return MutationSyncOutcome.FAILED
    }

    // ── Event classification ─────────────────────────────────

    private fun businessImpactForEvent(eventType: String): String = when (eventType) {
        "CHECK_IN_RECORDED" -> "WORKFLOW"
        "PAYMENT_COLLECTED", "DIRECT_SALE_PAYMENT_COLLECTED",
        "INVOICE_WAIVED", "NEGOTIATED_SETTLEMENT" -> "FINANCIAL"
        "JOB_CLOSED" -> "WORKFLOW"
        else -> "OPERATIONAL"
    }

    /**
     * Check order matters: codes in RETRYABLE_SYNC_ERROR_CODES retry for any entity and operation,
     * and repair order or item creates retry on permission or grace-lock codes even when those
     * codes are absent from retryableGenericFailureCodes. A null lastErrorCode matches no set, so
     * it is never retried.
     */
    private fun shouldRetryGenericFailure(mutation: GenericSyncEntity): Boolean {
        val code = mutation.lastErrorCode
        // Reading RETRYABLE_SYNC_ERROR_CODES before it is assigned throws
        // UninitializedPropertyAccessException.
        if (code in RETRYABLE_SYNC_ERROR_CODES) {
            return true
        }
        // Repair order and item creates are also retried after permission or grace-lock errors.
        if (mutation.entityType in setOf(
                "REPAIR_ORDER",
                "REPAIR_ORDER_ITEM"
            ) &&
            mutation.operation == "CREATE" &&
            code in setOf("FORBIDDEN", "PERMISSION_DENIED", "SUBSCRIPTION_GRACE_LOCK")
        ) {
            return true
        }
        if (code !in retryableGenericFailureCodes) {
            return false
        }
        // Repair order items retry on create, update and delete; every other entity type retries
        // only on create.
        if (mutation.entityType == "REPAIR_ORDER_ITEM") {
            return mutation.operation in setOf("CREATE", "UPDATE", "DELETE")
        }
        if (mutation.operation != "CREATE") {
            return false
        }
        return mutation.entityType in setOf(
            "CUSTOMER",
            "VEHICLE",
            "REPAIR_ORDER",
            "REPAIR_ORDER_ITEM",
        )
    }

    /**
     * Unknown and null codes fall through to the generic message.
     */
    private fun describeGenericSyncFailure(mutation: GenericSyncEntity): String {
        return when (mutation.lastErrorCode) {
            "PERMISSION_DENIED" -> "You do not have permission to complete this action."
            "INSUFFICIENT_STOCK" -> "Not enough stock to complete this action."
            "VERSION_CONFLICT" -> "Data changed on server. Refresh and retry."
            "SUBSCRIPTION_GRACE_LOCK" -> "Subscription is in grace period. Vehicle intake can continue, but billing is blocked until renewal."
            "VALIDATION_FAILED", "BAD_REQUEST" -> "The server rejected this action. Check quantity, price, and status."
            "NETWORK_DNS", "NETWORK_IO" -> "Network is unstable right now. We'll retry automatically when the connection returns."
            "NETWORK_TIMEOUT" -> "Mobile network timed out. We'll retry automatically when the connection improves."
            "FORBIDDEN" -> "You do not have permission to complete this action."
            "ENTITY_NOT_FOUND" -> "The item no longer exists on server. Refresh and retry."
            "DEPENDENCY_PENDING" -> "This update is saved on device and waiting for its repair record to finish syncing."
            else -> "Unable to sync this action to server right now."
        }
    }

    companion object {
        // Assigned in another part of the class.
        private lateinit var RETRYABLE_SYNC_ERROR_CODES: Set<String>
    }
}
