package com.belterix.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per queued change; new rows start PENDING with zero retries.
 */
@Entity(tableName = "sync_queue")
data class GenericSyncEntity(
    @PrimaryKey val id: String,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val payload: String,
    val syncStatus: String = "PENDING",
    val retryCount: Int = 0,
    val serverVersion: Int? = null,
    val lastErrorCode: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
