/*
 * Room row for one queued invoice change, with expected version, retry count, error code and retry
 * timing.
 */
package com.belterix.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * invoiceId is the primary key, so there is at most one row per invoice; syncStatus defaults to
 * PENDING.
 */
@Entity(tableName = "invoice_sync_changes")
data class InvoiceSyncEntity(
    @PrimaryKey val invoiceId: String,
    val operation: String,
    val expectedVersion: Int,
    val amount: Double? = null,
    val clientMutationId: String?,
    val reason: String?,
    @ColumnInfo(name = "status")
    val syncStatus: String = "PENDING",
    val retryCount: Int = 0,
    val serverVersion: Int? = null,
    @ColumnInfo(name = "errorCode")
    val lastErrorCode: String? = null,
    val nextAttemptAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
