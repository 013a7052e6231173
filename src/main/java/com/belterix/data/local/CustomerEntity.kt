/*
 * Room row for the customer table, keyed by a string id; the three contact fields are nullable and
 * updatedAt defaults to 0.
 */
package com.belterix.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "customer")
data class CustomerEntity(
    @PrimaryKey val id: String,
    val name: String,
    val phone: String?,
    val email: String?,
    val address: String?,
    /** Row version, starting at 1. */
    val version: Int = 1,
    val updatedAt: Long = 0,
)
