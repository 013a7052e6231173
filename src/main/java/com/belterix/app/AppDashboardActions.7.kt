package com.belterix.app

import com.belterix.data.local.RepairOrderItemEntity
import com.belterix.data.repository.Repository
import com.belterix.feature.dashboard.DashboardActions
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppDashboardActions(
    private val coordinator: AppSessionCoordinator,
    private val repository: Repository,
    private val backgroundSyncScope: CoroutineScope,
) : DashboardActions {
    override suspend fun saveCheckInHistory(
        repairOrderId: String,
        expectedVersion: Int,
        odometer: Int?,
        bodyCondition: String?,
        color: String?,
        others: String?,
    ) {
        // Free-text check-in fields are trimmed and stored as null when blank.
        repository.updateRepairOrderLocal(
            repairOrderId,
            null,
            null,
            odometer,
            bodyCondition?.trim()?.ifBlank { null },
            color?.trim()?.ifBlank { null },
            others?.trim()?.ifBlank { null },
        )
        repository.enqueueRepairOrderUpdate(
            repairOrderId, null, null, null, null, odometer,
            bodyCondition?.trim()?.ifBlank { null },
            color?.trim()?.ifBlank { null },
            others?.trim()?.ifBlank { null },
            null, expectedVersion,
        )
        // The local change is shown at once; sync runs in the background and refreshes again only
        // if nothing is left pending.
        coordinator.refreshSnapshotNow()
        backgroundSyncScope.launch {
            val snapshot = repository.syncNow()
            if (!snapshot.hasPendingWrites) {
                coordinator.refreshSnapshotNow()
            }
        }
    }

    override suspend fun setUserActive(userId: String, isActive: Boolean) {
        repository.setRbacUserActive(userId, isActive)
        coordinator.refreshNow()
    }

    override suspend fun assignUserRole(userId: String, roleId: String) {
        repository.assignRbacUserRole(userId, roleId)
        coordinator.refreshNow()
    }

    override suspend fun revokeUserRole(userId: String, roleId: String) {
        repository.revokeRbacUserRole(userId, roleId)
        coordinator.refreshNow()
    }

    override suspend fun createRepairItem(
        repairOrderId: String,
        expectedVersion: Int,
        type: String,
        linkedIssueId: String?,
        referenceId: String?,
        description: String?,
        quantity: Double,
        unitPrice: Double,
    ) {
        // Keyed per repair order, so item creations on the same order run one at a time.
        runExclusiveMutation("repair-item-create:$repairOrderId") {
            val itemId = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            val currentOrder = repository.listLocalRepairOrders().firstOrNull { it.id == repairOrderId }
            // The locally stored order's version takes precedence over the caller's
            // expectedVersion, which is used only when the order is not found locally.
            val baseVersion = currentOrder?.version ?: expectedVersion
            // Going through toString() keeps the decimal digits as printed rather than the
            // double's binary expansion. toPlainString() avoids exponent form after stripping, so
            // 3000.0 becomes "3000", not "3E+3".
            val normalizedQuantity = BigDecimal(quantity.toString()).stripTrailingZeros().toPlainString()
            val normalizedUnitPrice = BigDecimal(unitPrice.toString()).stripTrailingZeros().toPlainString()
            // The total is computed in Double before conversion, so 2.0 × 1500.0 is stored as
            // "3000".
            val totalPrice = BigDecimal((quantity * unitPrice).toString()).stripTrailingZeros().toPlainString()
            // Only PART items with a non-blank reference count toward part usage.
            val partId = referenceId?.takeIf { type.equals("PART", ignoreCase = true) && it.isNotBlank() }

            repository.healRepairOrderItemSyncState(repairOrderId)
            repository.createRepairOrderItemLocal(
                RepairOrderItemEntity(
                    id = itemId,
                    repairOrderId = repairOrderId,
                    type = type,
                    linkedIssueId = linkedIssueId,
                    referenceId = referenceId,
                    description = description,
                    quantity = normalizedQuantity,
                    unitPrice = normalizedUnitPrice,
                    totalPrice = totalPrice,
                    version = 1,
                    updatedAt = now,
                ),
            )
            if (partId != null) {
                repository.reflectLocalRepairPartUsage(partId, quantity)
            }
            // The version sent is never below 1. The item id doubles as the client mutation id,
            // which is how the synced item is matched back further down.
            val submission = repository.enqueueRepairOrderItemCreate(
                repairOrderId, maxOf(baseVersion, 1), type, linkedIssueId, referenceId, description, quantity, unitPrice,
                clientMutationId = itemId,
            )
            coordinator.refreshSnapshotNow()

            backgroundSyncScope.launch {
                val synced = repository.syncNow()
                // While writes are still pending, part usage is neither reverted nor refreshed;
                // the user is asked to act instead.
                if (synced.hasPendingWrites) {
                    coordinator.reportSyncActionRequired(
                        "Item pekerjaan belum dikirim dan membutuhkan perhatian pengguna.",
                        submission,
                    )
                    return@launch
                }
                val refreshedOrder = repository.listLocalRepairOrders().firstOrNull { it.id == repairOrderId }
                val remoteItem = refreshedOrder?.items?.firstOrNull { it.clientMutationId == itemId }
                // Only a positive quantity was added to part usage, so only that case is reverted.
                if (remoteItem == null && partId != null && quantity > 0.0) {
                    // The server kept no matching item, so the locally reflected part usage is reverted.
                    repository.reflectLocalRepairPartUsage(partId, -quantity)
                }
                coordinator.refreshSnapshotNow()
            }
        }
    }

}
