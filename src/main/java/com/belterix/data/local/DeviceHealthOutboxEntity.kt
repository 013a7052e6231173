/*
 * Defines the Room row for one device health event waiting to be sent. Its indices support finding
 * due rows by status and nextAttemptAt, and looking up rows by vehicle or by device with event
 * type. They also allow only one row per clientEventId.
 */
package com.belterix.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "device_health_outbox",
    indices = [
        Index(value = ["status", "nextAttemptAt"]),
        Index(value = ["vehicleId", "eventType"]),
        Index(value = ["deviceId", "eventType", "status"]),
        Index(value = ["clientEventId"], unique = true)
    ]
)
/**
 * status and syncStatus are separate columns. Only syncStatus has a default, "PENDING", so every
 * caller must give status explicitly.
 */
data class DeviceHealthOutboxEntity(
    @PrimaryKey val id: String,
    val vehicleId: String?,
    val deviceId: String,
    val clientEventId: String,
    val eventType: String,
    val businessImpact: String,
    val sourceType: String?,
    val sourceEntityId: String?,
    val status: String,
    val retryCount: Int = 0,
    val lastErrorCode: String? = null,
    val source: String = "ANDROID",
    val payload: String? = null,
    val syncStatus: String = "PENDING",
    val nextAttemptAt: Long,
    val createdAt: Long,
    val updatedAt: Long
)
