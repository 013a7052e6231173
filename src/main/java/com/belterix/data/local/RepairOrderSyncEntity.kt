/*
 * Describes one queued status change for a repair order, with its expected version, retry count
 * and sync state.
 */
package com.belterix.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "repair_order_sync",
    indices = [Index(value = ["repair_order_id", "sync_status"], name = "idx_ros_order_status")]
)
/**
 * repairOrderId is the primary key, so each order holds at most one queued change. The index on it
 * and sync_status serves the status-filtered queries.
 */
data class RepairOrderSyncEntity(
    @PrimaryKey
    @ColumnInfo(name = "repair_order_id")
    val repairOrderId: String,
    @ColumnInfo(name = "operation")
    val operation: String,
    @ColumnInfo(name = "to_status")
    val toStatus: String,
    @ColumnInfo(name = "expected_version")
    val expectedVersion: Int,
    @ColumnInfo(name = "reason")
    val reason: String?,
    @ColumnInfo(name = "sync_status")
    val syncStatus: String = SyncStatus.PENDING,
    @ColumnInfo(name = "retry_count")
    val retryCount: Int = 0,
    @ColumnInfo(name = "server_version")
    val serverVersion: Int? = null,
    @ColumnInfo(name = "last_error_code")
    val lastErrorCode: String? = null,
    @ColumnInfo(name = "created_at")
    val createdAt: Long,
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long
)
