/*
 * Defines the vehicles table row. The customer_id index serves listByCustomer and
 * rebindCustomerId.
 */
package com.belterix.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "vehicles",
    indices = [Index(value = ["customer_id"], name = "idx_vehicles_customer")]
)
/**
 * version starts at 1 and updatedAt at 0 when not given, and the DAO's upsert writes both as
 * supplied.
 */
data class VehicleEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "customer_id")
    val customerId: String?,
    @ColumnInfo(name = "make")
    val make: String,
    @ColumnInfo(name = "model")
    val model: String,
    @ColumnInfo(name = "year")
    val year: Int?,
    @ColumnInfo(name = "vin")
    val vin: String?,
    @ColumnInfo(name = "plate_number")
    val plateNumber: String?,
    @ColumnInfo(name = "version")
    val version: Int = 1,
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long = 0L
)
