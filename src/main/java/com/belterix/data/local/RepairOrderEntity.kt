/*
 * Maps the repair_orders table in Room, where each row belongs to one vehicle through vehicleId.
 * The foreign key makes deleting a vehicle also delete its repair orders, and the vehicleId index
 * supports lookups by vehicle.
 */
package com.belterix.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

// ── RepairOrder ─────────────────────────────────────────

@Entity(
    tableName = "repair_orders",
    foreignKeys = [ForeignKey(
        entity = VehicleEntity::class,
        parentColumns = ["id"],
        childColumns = ["vehicleId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("vehicleId")]
)
/**
 * Priority defaults to "NORMAL", version to 1 and both timestamps to 0 when not supplied, while
 * mileage and assignedTo are nullable but have no default, so every caller must pass them.
 */
data class RepairOrderEntity(
    @PrimaryKey val id: String,
    val vehicleId: String,
    val complaint: String,
    val diagnosisIssuesJson: String? = null,
    val priority: String = "NORMAL",
    val status: String,
    val mileage: Int?,
    val checkInBodyCondition: String? = null,
    val checkInColor: String? = null,
    val checkInNotes: String? = null,
    val assignedTo: String?,
    val sourceEstimateId: String? = null,
    val sourceEstimateNumber: String? = null,
    val version: Int = 1,
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
