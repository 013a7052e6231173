/*
 * Room entity for one outbox row, an event about a vehicle kept locally with its sync state. A new
 * instance defaults to status PENDING, retryCount 0, no error code, source ANDROID and schema
 * version 1, while sequence and the three timestamps must be given. Status is a plain string, so
 * only values matching the DAO's literals are read by its status queries.
 */
package com.belterix.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id is the primary key, so the DAO's upsert of an entity with an existing id overwrites that
 * row.
 */
@Entity(tableName = "vehicle_event_outbox")
data class VehicleEventOutboxEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,

    @ColumnInfo(name = "vehicle_id")
    val vehicleId: String,

    @ColumnInfo(name = "event_type")
    val eventType: String,

    @ColumnInfo(name = "source")
    val source: String = "ANDROID",

    @ColumnInfo(name = "schema_version")
    val schemaVersion: Int = 1,

    @ColumnInfo(name = "sequence")
    val sequence: Long,

    @ColumnInfo(name = "source_type")
    val sourceType: String?,

    @ColumnInfo(name = "source_entity_id")
    val sourceEntityId: String?,

    @ColumnInfo(name = "payload")
    val payload: String,

    @ColumnInfo(name = "sync_status")
    val syncStatus: String = "PENDING",

    @ColumnInfo(name = "retry_count")
    val retryCount: Int = 0,

    @ColumnInfo(name = "last_error_code")
    val lastErrorCode: String? = null,

    @ColumnInfo(name = "next_attempt_at")
    val nextAttemptAt: Long,

    @ColumnInfo(name = "created_at")
    val createdAt: Long,

    @ColumnInfo(name = "updated_at")
    val updatedAt: Long
)
