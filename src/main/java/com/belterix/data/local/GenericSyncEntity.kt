/*
 * Room outbox row recording one operation on one typed entity, with a string payload and its sync
 * progress.
 */
package com.belterix.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows start PENDING with zero retries; two properties map to columns named status and
 * errorCode.
 */
@Entity(tableName = "generic_sync_outbox")
data class GenericSyncEntity(
    @PrimaryKey val id: String,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val payload: String,
    @ColumnInfo(name = "status")
    val syncStatus: String = "PENDING",
    val retryCount: Int = 0,
    val serverVersion: Int? = null,
    @ColumnInfo(name = "errorCode")
    val lastErrorCode: String? = null,
    val syncedAt: Long? = null,

    val createdAt: Long,
    val updatedAt: Long,
)
