/*
 * One queued payment row, keyed by localId; it starts as PENDING with retryCount 0 and no server
 * version or error, and expectedVersion and clientMutationId are sent with the push.
 */
package com.belterix.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "payment_sync_queue")
data class PaymentSyncEntity(
    @PrimaryKey val localId: String,
    val invoiceId: String,
    val amount: Double,
    val method: String,
    val referenceNumber: String?,
    val expectedVersion: Int,
    val clientMutationId: String?,
    val syncStatus: String = "PENDING",
    val retryCount: Int = 0,
    val serverVersion: Int? = null,
    val lastErrorCode: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
